/*
 * Robolectric tests that drive the driver app's account screens against a local backend, whose
 * store the tests seed and read back through store.call. Most tests sign a driver in with chosen
 * account fields, open HomeActivity and follow a drawer row to the screen under test. They then
 * act on that screen's fragments by view id and wait for the saved values to appear in the store.
 * Helpers find fragments by class, type text, click while idling the main looper, and set the date
 * picker's wheels. The last tests host com.zalbeza.driver screens that get no reply and check that
 * those screens end their waits.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.alirezaafkar.sundatepicker.DatePicker;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.ShamsiCalender;
import com.obnolix.driver.fragment.BankSpecificationFragment;
import com.obnolix.driver.fragment.IncreaseCreditFragment;
import com.obnolix.driver.fragment.OutoSpecificationFragment;
import com.obnolix.driver.fragment.PonyFragment;
import com.obnolix.driver.fragment.TransActionFragment;
import com.obnolix.driver.fragment.TransferCreditFragment;
import com.obnolix.driver.fragment.UserProfileFragment;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Profile, car, bank, finance, income chart and car wear, started from Home. */
@Config(shadows = AccountTest.FileImageDecoder.class)
public class AccountTest extends AppTestBase {

    /** A driver signed in on this device, with these fields on the replacement. */
    void signIn(String tel, String... fields) throws Exception {
        // signedInDriver runs first, then the listed fields are written onto that driver's record.
        // The arguments alternate key and value, with tel always first.
        signedInDriver(tel);
        List<String> kv = new ArrayList<>(Arrays.asList("tel", tel));
        kv.addAll(Arrays.asList(fields));
        store.call("/admin/driver", kv.toArray(new String[0]));
        // Clearing the static driver info means home's wait below cannot be satisfied by values an
        // earlier test left there.
        Driver.DriverInfo.resetDriverInfo();
        Driver.TTransitInfo.resetTTransitInfo();
    }

    /** Home for a signed-in driver, after the login Home sends on resume has filled Driver.DriverInfo. */
    HomeActivity home(String tel, String... fields) throws Exception {
        signIn(tel, fields);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // While total_distance is null, the lambda compares tel with null and stays false. Once
        // Home's login has filled it, the lambda is true when the stored USERNAME equals this
        // test's tel.
        waitFor(() -> tel.equals(Driver.DriverInfo.total_distance == null ? null : SharedPreferencesManager.read("USERNAME", "")));
        // Clearing what Home started on launch makes drawer's getNextStartedActivity return the
        // drawer's own start.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Clicks the drawer's header (row null) or the row with that title; returns what it started, which must be screen. */
    static Intent drawer(HomeActivity home, String row, Class<?> screen) {
        ListView menu = home.findViewById(R.id.menu_list);
        // Each row is built fresh from the adapter with getView, so its title can be read without
        // the list having laid it out.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View v = menu.getAdapter().getView(i, null, menu);
            TextView t = v.findViewById(R.id.titleTxt);
            // When row is null, position 0 is the header. Otherwise a row matches on its titleTxt,
            // and rows without one are skipped.
            if (row == null ? i == 0 : t != null && row.contentEquals(t.getText())) {
                menu.performItemClick(v, i, i);
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(screen.getName(), started.getComponent().getClassName());
                return started;
            }
        }
        throw new AssertionError("no row " + row);
    }

    static void idle() {
        // Advances the main looper clock by 300 ms, running posted and delayed work that falls due
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static JSONObject driver(AppTestBase t, String tel) {
        // Reads the driver's stored record as JSON, so assertions check what the server saved, not
        // what the screen shows.
        return (JSONObject) t.store.call("/admin/driver", "tel", tel);
    }

    static <T extends Fragment> T page(FragmentActivity a, Class<T> c) {
        // Returns the first attached fragment of that class, whichever pager page holds it.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }

    static String text(Fragment f, int id) {
        // The view must be a TextView or a subclass such as EditText.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void type(Fragment f, int id, String s) {
        ((TextView) f.getView().findViewById(id)).setText(s);
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** Sets the open date picker (the stand-in's year, month and day wheels) and presses OK. */
    static void pick(FragmentActivity a, int y, int m, int d) {
        // The first idle lets the picker dialog open after the click that requested it.
        idle();
        DatePicker p = page(a, DatePicker.class);
        AlertDialog dialog = (AlertDialog) p.getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        // Wheels are collected in view-tree order, which the test treats as year, month and day.
        collect(dialog.getWindow().getDecorView(), NumberPicker.class, wheels);
        // Values are set directly on the wheels; pressing OK then makes the picker report them, as
        // the assertions after each pick show.
        wheels.get(0).setValue(y);
        wheels.get(1).setValue(m);
        wheels.get(2).setValue(d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends View> void collect(View v, Class<T> c, List<T> into) {
        // Depth-first with the parent before its children; the starting view is included when it
        // matches.
        if (c.isInstance(v)) into.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, into);
    }

    @Test
    public void profileTabsLoadAndSaveProfileBankAndCar() throws Exception {
        String tel = "09120000801";
        // The record is seeded with profile, bank and car fields, and each is checked on its own
        // tab.
        HomeActivity home = home(tel, "code_meli", "0012345678", "zip_code", "1413833333", "address", "Vali Asr 12", "gavahiname_type", "2",
                "sheba_num", "IR120000000000000000000001", "owner_name", "Sara Karimi", "bank_name", "Melli",
                "car_name", "Pride", "car_color", "white", "pelak", "12 345 B 67", "bime_sales_expired", "1404/01/15");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, drawer(home, null, ProfileActivity.class)).setup().get();

        Fragment user = page(profile, UserProfileFragment.class);
        waitFor(() -> text(user, R.id.melliCodeEt).equals("0012345678"));
        assertEquals("Sara", text(user, R.id.nameTxt));
        assertEquals("Karimi", text(user, R.id.lnameTxt));
        assertEquals("Vali Asr 12", text(user, R.id.addressEt));
        type(user, R.id.telEt, "02155550123");
        // The current solar year is the first four characters of ShamsiCalender's today. This puts
        // the licence date one year back and the insurance date one year ahead.
        int year = Integer.parseInt(new ShamsiCalender().today().substring(0, 4));
        click(user, R.id.govahinameDateLayout);
        pick(profile, year - 1, 2, 3);
        // Month and day are zero-padded, so picking 2 and 3 shows "/02/03".
        assertEquals((year - 1) + "/02/03", text(user, R.id.govahinameDateEt));
        click(user, R.id.birthdayLayout);
        pick(profile, 1369, 5, 6);
        assertEquals("1369/05/06", text(user, R.id.birthDayEt));
        click(user, R.id.changeProfileInfoButton);
        // The save is confirmed by its toast before the stored fields are read.
        waitFor(() -> "your profile was saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals((year - 1) + "/02/03", driver(this, tel).getString("gavahiname_date"));
        assertEquals("02155550123", driver(this, tel).getString("phone_number"));
        assertEquals("1369/05/06", driver(this, tel).getString("birthday"));
        // gavahiname_type was seeded as 2 and comes back unchanged after the save.
        assertEquals(2, driver(this, tel).getInt("gavahiname_type"));

        ViewPager pager = profile.findViewById(R.id.viewpager);
        // Tab 1 holds the bank form.
        pager.setCurrentItem(1);
        Fragment bank = page(profile, BankSpecificationFragment.class);
        waitFor(() -> text(bank, R.id.bankNameEt).equals("Melli"));
        assertEquals("IR120000000000000000000001", text(bank, R.id.shebaEt));
        type(bank, R.id.ownerDepositNameEt, "S. Karimi");
        click(bank, R.id.changeBankInfoButton);
        // Only the owner name was edited; the wait ends once the store shows the new value.
        waitFor(() -> "S. Karimi".equals(driver(this, tel).getString("owner_name")));

        pager.setCurrentItem(2);
        // Idling lets the car page finish loading after the pager moves to it.
        idle();
        Fragment car = page(profile, OutoSpecificationFragment.class);
        waitFor(() -> text(car, R.id.carNameTxt).equals("Pride"));
        assertEquals("1404/01/15", text(car, R.id.expiredDateInsuranceEt));
        // The plate "12 345 B 67" is split at its spaces, and its second part fills pelak3Txt.
        assertEquals("345", text(car, R.id.pelak3Txt));
        type(car, R.id.carColorTxt, "silver");
        click(car, R.id.expiredDateInsuranceLayout);
        // Sets an insurance expiry one year after the current solar year.
        pick(profile, year + 1, 3, 20);
        click(car, R.id.changeOutoInfoButton);
        waitFor(() -> "silver".equals(driver(this, tel).getString("car_color")));
        assertEquals((year + 1) + "/03/20", driver(this, tel).getString("bime_sales_expired"));
        // The plate was not edited and is sent back in its stored form.
        assertEquals("12 345 B 67", driver(this, tel).getString("pelak"));
    }

    /** Robolectric's legacy ImageDecoder cannot open a file descriptor (ImageView.setImageURI of a file): read it as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            // Wraps the descriptor in a FileInputStream and passes it, by reflection, to
            // ImageDecoder's createFromStream, with animated and src passed through unchanged.
            return ReflectionHelpers.callStaticMethod(ImageDecoder.class, "createFromStream", ClassParameter.from(InputStream.class, new FileInputStream(fd)),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, animated), ClassParameter.from(ImageDecoder.Source.class, src));
        }
    }

    @Test
    public void carPhotoFromGalleryIsCroppedPreviewedAndUploaded() throws Exception {
        String tel = "09120000802";
        HomeActivity home = home(tel, "pelak", "12 345 B 67");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, drawer(home, null, ProfileActivity.class)).setup().get();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        Fragment car = page(profile, OutoSpecificationFragment.class);
        waitFor(() -> text(car, R.id.pelak4Txt).equals("67"));
        // Storage write permission is granted before the document options are opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(car, R.id.selectDocTxt);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.abstract_dialog_listview);
        // Option 1 of the document dialog is the gallery, which is started as a chooser for a
        // result.
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(profile.getCacheDir(), "gallery.jpg");
        // A 64 by 48 JPEG is written to the cache so the picked Uri points at a real image.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // Returning the file Uri as the chooser's result makes the profile screen start the crop.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is only built, to show that it starts from this intent. Its output is
        // then produced by copying the picked image to the output Uri's path.
        Robolectric.buildActivity(UCropActivity.class, crop).setup();
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.copy(picked.toPath(), new File(out.getPath()).toPath());
        // Returning the output Uri as the crop result makes the profile screen open ResultActivity
        // as a preview.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));

        Intent preview = shadowOf(profile).getNextStartedActivityForResult().intent;
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, preview).setup().get();
        List<Button> buttons = new ArrayList<>();
        collect(result.getWindow().getDecorView(), Button.class, buttons);
        // The first button in the preview is the confirm button, as the RESULT_OK check below
        // shows.
        buttons.get(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // The preview's result, carrying the File extra, goes back to the profile screen, which
        // then shows the selected image.
        shadowOf(profile).receiveResult(preview, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        assertEquals(View.VISIBLE, car.getView().findViewById(R.id.selectedImg).getVisibility());

        ((Spinner) car.getView().findViewById(R.id.picTypeSp)).setSelection(1);
        // Picture type 1 was chosen on the spinner just above, and saving sends it as img_type.
        click(car, R.id.changeOutoInfoButton);
        // car_img_bytes above zero shows the photo was uploaded together with the car form.
        waitFor(() -> driver(this, tel).getInt("car_img_bytes") > 0);
        assertEquals("1", driver(this, tel).getString("img_type"));
    }

    @Test
    public void loginInfoStatusOpensProfileOnItsTabWithItsMessage() throws Exception {
        // The login reply for this driver carries the screen to open, a message and a tab index.
        signIn("09120000803", "activity_name", "ProfileActivity", "info_msg", "Upload your car card.", "info_index", "2");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash starts ProfileActivity, the screen named in activity_name.
        Intent i = nextActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        idle();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.titleTxt);
        // The dialog puts a fixed first line and a newline before info_msg.
        assertEquals("Please complete your documents.\nUpload your car card.", msg.getText().toString());
        // info_index 2 selects the car tab.
        assertEquals(2, ((ViewPager) profile.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void carSaveWithAShortPlatePartMarksItAndSendsNothing() throws Exception {
        String tel = "09120000804";
        HomeActivity home = home(tel, "car_name", "Pride", "pelak", "12 345 B 67");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, drawer(home, null, ProfileActivity.class)).setup().get();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        Fragment car = page(profile, OutoSpecificationFragment.class);
        waitFor(() -> text(car, R.id.carNameTxt).equals("Pride"));
        type(car, R.id.carNameTxt, "Samand");
        // Only two digits go into the third plate part, which needs three.
        type(car, R.id.pelak3Txt, "34");
        click(car, R.id.changeOutoInfoButton);
        // The error is set on the field during the click itself, before the looper idles.
        assertEquals("Enter 3 digits", ((TextView) car.getView().findViewById(R.id.pelak3Txt)).getError().toString());
        idle();
        // After idling, car_name still reads Pride, so the edited name was never sent.
        assertEquals("Pride", driver(this, tel).getString("car_name"));
    }

    /** The media store that scans the camera's file:// output when the camera is started (none under Robolectric). */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call is answered with this one media content Uri under EXTRA_STREAM, whatever
            // method is requested.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newCarWithoutAPlateLoadsAndACancelledCameraSavesWithoutAPhoto() throws Exception {
        String tel = "09120000807";
        HomeActivity home = home(tel, "car_name", "Pride", "pelak", "");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, drawer(home, null, ProfileActivity.class)).setup().get();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        Fragment car = page(profile, OutoSpecificationFragment.class);
        waitFor(() -> text(car, R.id.carNameTxt).equals("Pride"));
        // An empty stored plate loads as empty plate fields.
        assertEquals("", text(car, R.id.pelak4Txt));

        // The device is made to report a camera, and MediaScan is registered under the media store
        // authority, before the camera option is chosen.
        shadowOf(profile.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        Robolectric.buildContentProvider(MediaScan.class).create(android.provider.MediaStore.AUTHORITY);
        click(car, R.id.selectDocTxt);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.abstract_dialog_listview);
        // Option 0 is the camera, which is started with ACTION_IMAGE_CAPTURE.
        options.performItemClick(options.getChildAt(0), 0, 0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture with no data must leave the form usable for saving.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_CANCELED, null);
        type(car, R.id.pelak1Txt, "12");
        type(car, R.id.pelak2Txt, "B");
        type(car, R.id.pelak3Txt, "345");
        type(car, R.id.pelak4Txt, "67");
        ((Spinner) car.getView().findViewById(R.id.picTypeSp)).setSelection(1);
        click(car, R.id.changeOutoInfoButton);
        // The four parts, typed as 12, B, 345 and 67, are saved as "12 345 B 67", with the third
        // part placed before the second.
        waitFor(() -> "12 345 B 67".equals(driver(this, tel).getString("pelak")));
        // No photo bytes are stored because the capture was cancelled.
        assertEquals(0, driver(this, tel).getInt("car_img_bytes"));
    }

    @Test
    public void bankMessageShowsWhenItArrivesOnTheVisibleBankTab() throws Exception {
        HomeActivity home = home("09120000808", "bank_name", "Melli", "bank_msg", "Your sheba number is wrong.");
        // the bank tab is chosen before the pager first lays out its pages, so it is shown when its reply arrives
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, drawer(home, null, ProfileActivity.class)).create().start().resume();
        ProfileActivity profile = c.get();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(1);
        c.visible();
        Fragment bank = page(profile, BankSpecificationFragment.class);
        waitFor(() -> text(bank, R.id.bankNameEt).equals("Melli"));
        idle();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.titleTxt);
        // The bank_msg seeded on the record makes up the dialog's whole text.
        assertEquals("Your sheba number is wrong.", msg.getText().toString());
    }

    static int rows(Fragment f) {
        // Counts the adapter's items, not the rows that have been laid out.
        return ((RecyclerView) f.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void financeTabsPayTransferAndPageTurnOverAndPayouts() throws Exception {
        String tel = "09120000805";
        HomeActivity home = home(tel, "credit", "50000");
        // Creates a passenger account to receive the transfer.
        store.call("/passenger/register", "tel", "09350000805", "name", "Reza");
        // Twelve credits of 100 up to 1200 add 7800 in total and give the turnover list more than
        // one page.
        for (int k = 1; k <= 12; k++) store.call("/admin/credit", "tel", tel, "amount", "" + 100 * k, "payment_mode", "3");
        // A payout of 30000 is taken from the credit and becomes the single row on the payouts
        // tab.
        store.call("/admin/payout", "tel", tel, "amount", "30000", "tracking_code", "778899");
        FinanceActivity finance = Robolectric.buildActivity(FinanceActivity.class, drawer(home, "Finance", FinanceActivity.class)).setup().get();
        idle();

        Fragment pay = page(finance, IncreaseCreditFragment.class);
        // Amount button txt10 sets 1000, which is sent as the price query parameter of the online
        // payment page.
        click(pay, R.id.txt10);
        click(pay, R.id.payOnlineBtn);
        Uri url = shadowOf(finance).getNextStartedActivity().getData();
        assertEquals("1000", url.getQueryParameter("price"));
        assertEquals("" + driver(this, tel).getInt("id"), url.getQueryParameter("customer_id"));

        Fragment transfer = page(finance, TransferCreditFragment.class);
        type(transfer, R.id.mobileEt, "09350000805");
        click(transfer, R.id.txt20);
        click(transfer, R.id.transferBtn);
        // Confirms the transfer in the yes/no dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        waitFor(() -> "the credit was transferred".equals(ShadowToast.getTextOfLatestToast()));
        // 50000 + 7800 - 30000 - 2000 = 25800, where the 2000 is the transfer chosen with txt20.
        assertEquals(50000 + 7800 - 30000 - 2000, Driver.DriverInfo.credit);
        assertEquals(Driver.DriverInfo.credit, driver(this, tel).getInt("credit"));
        // The receiving passenger's credit is exactly the 2000 sent.
        for (JSONObject a : store.accounts) if (a.getString("tel").equals("09350000805")) assertEquals(2000, a.getInt("credit"));

        ViewPager pager = finance.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        idle();
        Fragment turnOver = page(finance, TransActionFragment.class);
        // The first page brings at least 10 rows. Scrolling to position 9 asks for more, until the
        // list holds all 12.
        waitFor(() -> rows(turnOver) >= 10);
        ((RecyclerView) turnOver.getView().findViewById(R.id.recyclerView)).scrollToPosition(9);
        waitFor(() -> rows(turnOver) == 12);
        pager.setCurrentItem(3);
        Fragment pony = page(finance, PonyFragment.class);
        waitFor(() -> rows(pony) == 1);
    }

    /** The snackbars shown in the activity: their texts. */
    static List<String> snackbars(Activity a) {
        idle();
        List<TextView> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), TextView.class, all);
        List<String> shown = new ArrayList<>();
        // Only snackbars currently shown are counted, so a snackbar on an off-screen page is left
        // out.
        for (TextView t : all) if (t.getId() == R.id.snackbar_text && t.isShown()) shown.add(t.getText().toString());
        return shown;
    }

    @Test
    public void failedListShowsItsRetrySnackbarOnlyOnItsOwnVisiblePage() throws Exception {
        String tel = "09120000806";
        HomeActivity home = home(tel);
        Intent i = drawer(home, "Finance", FinanceActivity.class);
        // Starting and then stopping the backend leaves no server on port 80, so every request in
        // the try block fails.
        Backend.start(80).stop();
        try {
            FinanceActivity finance = Robolectric.buildActivity(FinanceActivity.class, i).setup().get();
            ViewPager pager = finance.findViewById(R.id.viewpager);
            // At item 1, the turnover page at item 2 is built beside it, and its request fails off
            // screen.
            pager.setCurrentItem(1);
            idle();
            Fragment turnOver = page(finance, TransActionFragment.class);
            waitFor(() -> turnOver.getView().findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE);
            // No snackbar shows for that failure while its page is hidden.
            assertEquals(0, snackbars(finance).size());
            pager.setCurrentItem(2);
            Fragment pony = page(finance, PonyFragment.class);
            waitFor(() -> pony.getView().findViewById(R.id.loadingBar).getVisibility() != View.VISIBLE);
            // At item 2 the turnover page is on screen and shows the only snackbar. The payouts
            // page beside it has also been built, and its request has failed.
            assertEquals(Collections.singletonList("Check your internet connection."), snackbars(finance));
            pager.setCurrentItem(3);
            // At item 3 only the payouts page's snackbar is shown, so the count is still one.
            assertEquals(1, snackbars(finance).size());

            // The new backend brings a new store, so the driver is signed in again and given one
            // payout before the retry.
            store = Backend.start(80).store;
            signedInDriver(tel);
            store.call("/admin/payout", "tel", tel, "amount", "30000");
            List<View> actions = new ArrayList<>();
            collect(finance.getWindow().getDecorView(), View.class, actions);
            // Clicking the action of the shown snackbar retries only the payouts list.
            for (View v : actions) if (v.getId() == R.id.snackbar_action && v.isShown()) v.performClick();
            waitFor(() -> rows(pony) == 1);
            // The turnover list was not retried and stays empty.
            assertEquals(0, rows(turnOver));
        } finally {
            // Whatever happened above, a running backend is restored for the tests that follow.
            store = Backend.start(80).store;
        }
    }

    static BarChart chart(HomeActivity home) {
        return home.findViewById(R.id.chart);
    }

    static float total(BarChart c) {
        float sum = 0;
        // Sums every bar's value in the chart's single data set.
        for (BarEntry e : c.getData().getDataSet().getEntries()) sum += e.getVal();
        return sum;
    }

    @Test
    public void incomeTabChartsDayWeekMonthAndAPickedDay() throws Exception {
        String tel = "09120000807";
        HomeActivity home = home(tel);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = f.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = f.format(c.getTime());
        // Starting from yesterday, c moves three months back for the fourth credit, which appears
        // only in the month view.
        c.add(Calendar.MONTH, -3);
        store.call("/admin/credit", "tel", tel, "amount", "7000", "payment_mode", "2", "at", today + " 09:15:00");
        store.call("/admin/credit", "tel", tel, "amount", "3000", "payment_mode", "1", "at", today + " 11:40:00");
        store.call("/admin/credit", "tel", tel, "amount", "5000", "payment_mode", "2", "at", yesterday + " 20:00:00");
        store.call("/admin/credit", "tel", tel, "amount", "4000", "payment_mode", "3", "at", f.format(c.getTime()) + " 10:00:00");
        // A credit at a fixed day and hour, which the last part of the test finds by picking that
        // day.
        store.call("/admin/credit", "tel", tel, "amount", "6500", "payment_mode", "2", "at", "2024-03-20 14:30:00");
        // a cash trip finished now earns the price less the 15% commission plus its gift: 18000
        String trip = "" + ((JSONObject) store.call("/passenger/offer", "driver", tel, "passenger_tel", "09350000807", "src", "35.70,51.40",
                "dst", "35.75,51.43", "price", "20000", "p_price", "20000", "payment_mode", "2", "sub_seed", "1000")).getInt("id");
        // Accepting, boarding and finishing the offered trip records its earning now: 20000, less
        // 3000 commission, plus the 1000 gift, gives 18000.
        for (String r : new String[]{"/trips/accept", "/trips/passengerBoarded", "/trips/finish"})
            store.call(r, "tel", tel, "password", "pw-" + tel, "trip_id", trip, "transit_id", trip);
        float[] hours = new float[24];
        hours[9] += 7000;
        hours[11] += 3000;
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The trip lands in the current hour's bar, which may also be hour 9 or hour 11.
        hours[now] += 18000;

        home.findViewById(R.id.action_income).performClick();
        waitFor(() -> chart(home) != null && chart(home).getData() != null);
        List<BarEntry> day = chart(home).getData().getDataSet().getEntries();
        // The day view has one bar per hour.
        assertEquals(24, day.size());
        for (int h : new int[]{9, 11, now}) assertEquals(hours[h], day.get(h).getVal(), 0);
        // 7000 + 3000 + 18000 = 28000; yesterday's 5000 is not part of today's chart.
        assertEquals(28000f, total(chart(home)), 0);

        BarData before = chart(home).getData();
        home.findViewById(R.id.filterButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.weekCardView).performClick();
        // Waits until the chart holds a new data object, not just the old one redrawn.
        waitFor(() -> chart(home).getData() != before);
        assertEquals(7, chart(home).getData().getXVals().size());
        assertEquals(new ShamsiCalender().today(), chart(home).getData().getXVals().get(6));
        // The week view adds yesterday's 5000: 28000 + 5000 = 33000.
        assertEquals(33000f, total(chart(home)), 0);

        BarData week = chart(home).getData();
        home.findViewById(R.id.filterButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.monthCardView).performClick();
        waitFor(() -> chart(home).getData() != week);
        assertEquals(12, chart(home).getData().getXVals().size());
        assertEquals("This month", chart(home).getData().getXVals().get(11));
        // The month view adds the 4000 from three months ago: 33000 + 4000 = 37000.
        assertEquals(37000f, total(chart(home)), 0);

        BarData month = chart(home).getData();
        home.findViewById(R.id.filterButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dayCardView).performClick();
        // The day option opens the date picker, set here to the solar day of the fixed-date
        // credit.
        pick(home, 1403, 1, 1);
        waitFor(() -> chart(home).getData() != month);
        assertEquals("1403/01/01", ((TextView) home.findViewById(R.id.selectedDateTxt)).getText().toString());
        // That credit falls at hour 14, so it sits in bar 14 and is the day's only income.
        assertEquals(6500f, chart(home).getData().getDataSet().getEntries().get(14).getVal(), 0);
        assertEquals(6500f, total(chart(home)), 0);
    }

    @Test
    public void carWearShowsKilometresSinceEachServiceAgainstItsLimit() throws Exception {
        HomeActivity home = home("09120000808", "km", "7250.5");
        EstehlakActivity wear = Robolectric.buildActivity(EstehlakActivity.class, drawer(home, "Car wear", EstehlakActivity.class)).setup().get();
        waitFor(() -> ((TextView) wear.findViewById(R.id.roghan_motor_Txt)).getText().length() > 0);
        // km's 7250.5 is shown as 7250. Oil shows 1250, which is 7250 less one 6000 limit; brake
        // pads and tyres are still under their limits and show 7250.
        assertEquals("1250/6000", ((TextView) wear.findViewById(R.id.roghan_motor_Txt)).getText().toString());
        assertEquals("7250/40000", ((TextView) wear.findViewById(R.id.lent_tormoz_Txt)).getText().toString());
        assertEquals("7250/50000", ((TextView) wear.findViewById(R.id.lastik_Txt)).getText().toString());
        ProgressBar oil = wear.findViewById(R.id.roghan_motor_bar);
        // The oil bar's maximum is its limit, and its progress is the same 1250.
        assertEquals(6000, oil.getMax());
        assertEquals(1250, oil.getProgress());
    }

    /** In a common solar year (1402) months 7 to 11 keep 30 days; only month 12 has 29. */
    @Test
    public void solarDateCheckKeepsDay30OfMonths7To11() {
        ShamsiCalender c = new ShamsiCalender();
        assertTrue(c.is_true_date("1402/07/30"));
        assertTrue(c.is_true_date("1402/11/30"));
        assertFalse(c.is_true_date("1402/12/30"));
    }

    @Test
    public void olderTransferFormDropsAReplyThatComesAfterItWasLeft() throws Exception {
        // A plain AppCompatActivity hosts the form on its own, with no pager around it.
        android.support.v4.app.FragmentManager fm = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get().getSupportFragmentManager();
        com.zalbeza.driver.TransferCredit form = new com.zalbeza.driver.TransferCredit();
        fm.beginTransaction().add(form, null).commitNow();
        type(form, R.id.priceEt, "5000");
        type(form, R.id.phoneEt, "09350000810");
        // Submitting with an amount and a phone number sends the transfer request.
        form.getView().findViewById(R.id.transferBtn).performClick();
        // the driver leaves before the reply (no connection to the older server here) comes
        fm.beginTransaction().remove(form).commitNow();
        posted(ReflectionHelpers.<com.zalbeza.driver.HttpHandler>getField(form, "httpHandler").handler, 0);
        // Running the looper after the removal must not throw, and that is the whole check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void olderPayoutAndTurnoverListsDropRepliesThatComeAfterTheyWereLeft() throws Exception {
        signedInDriver("09120000812");
        android.support.v4.app.FragmentManager fm = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get().getSupportFragmentManager();
        Fragment payouts = new com.zalbeza.driver.Checkout(), turnover = new com.zalbeza.driver.Turnover();
        // Both lists start loading as soon as they are added.
        fm.beginTransaction().add(payouts, null).add(turnover, null).commitNow();
        // The loading bars are captured before removal, because the fragments no longer have views
        // afterwards.
        View a = payouts.getView().findViewById(R.id.loadingBar), b = turnover.getView().findViewById(R.id.loadingBar);
        // the driver leaves before the replies (no connection to the older server here) come
        fm.beginTransaction().remove(payouts).remove(turnover).commitNow();
        // Each bar reaches GONE even though its fragment was removed before any reply.
        waitFor(() -> a.getVisibility() == View.GONE && b.getVisibility() == View.GONE);
    }

    @Test
    public void olderCarWearScreenEndsItsWaitWhenNoReplyComes() throws Exception {
        signedInDriver("09120000811");
        Robolectric.buildActivity(com.zalbeza.driver.Depreciation.class).setup();
        // The loading dialog closes when the request fails, and the server error toast follows.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Server error, try again.", ShadowToast.getTextOfLatestToast());
    }
}
