package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alirezaafkar.sundatepicker.DatePicker;
import com.obnolix.driver.DataUtils.Driver;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-24: profile, car, bank, finance, income chart and car wear, started from Home. */
public class AccountTest extends AppTestBase {

    /** Home for a signed-in driver, after the login Home sends on resume has filled Driver.DriverInfo. */
    HomeActivity home(String tel, String... fields) throws Exception {
        signedInDriver(tel);
        List<String> kv = new ArrayList<>();
        kv.add("tel");
        kv.add(tel);
        for (String f : fields) kv.add(f);
        store.call("/admin/driver", kv.toArray(new String[0]));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6a7b8");
        Driver.DriverInfo.resetDriverInfo();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> tel.equals(Driver.DriverInfo.total_distance == null ? null : SharedPreferencesManager.read("USERNAME", "")));
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Clicks the drawer's header (row null) or the row with that title; returns what it started. */
    static Intent drawer(HomeActivity home, String row) {
        ListView menu = home.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View v = menu.getAdapter().getView(i, null, menu);
            TextView t = v.findViewById(R.id.titleTxt);
            if (row == null ? i == 0 : t != null && row.contentEquals(t.getText())) {
                menu.performItemClick(v, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + row);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static JSONObject driver(AppTestBase t, String tel) {
        return (JSONObject) t.store.call("/admin/driver", "tel", tel);
    }

    static <T extends Fragment> T page(FragmentActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }

    static String text(Fragment f, int id) {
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
        idle();
        DatePicker p = page(a, DatePicker.class);
        AlertDialog dialog = (AlertDialog) p.getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), NumberPicker.class, wheels);
        wheels.get(0).setValue(y);
        wheels.get(1).setValue(m);
        wheels.get(2).setValue(d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends View> void collect(View v, Class<T> c, List<T> into) {
        if (c.isInstance(v)) into.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, into);
    }

    @Test
    public void profileTabsLoadAndSaveProfileBankAndCar() throws Exception {
        String tel = "09120000801";
        HomeActivity home = home(tel, "code_meli", "0012345678", "zip_code", "1413833333", "address", "Vali Asr 12", "gavahiname_type", "2",
                "sheba_num", "IR120000000000000000000001", "owner_name", "Sara Karimi", "bank_name", "Melli",
                "car_name", "Pride", "car_color", "white", "pelak", "12 345 B 67", "bime_sales_expired", "1404/01/15");
        Intent i = drawer(home, null);
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();

        Fragment user = page(profile, com.obnolix.driver.fragment.UserProfileFragment.class);
        waitFor(() -> text(user, R.id.melliCodeEt).equals("0012345678"));
        assertEquals("Sara", text(user, R.id.nameTxt));
        assertEquals("Karimi", text(user, R.id.lnameTxt));
        assertEquals("Vali Asr 12", text(user, R.id.addressEt));
        type(user, R.id.telEt, "02155550123");
        click(user, R.id.govahinameDateLayout);
        pick(profile, 1398, 2, 3);
        assertEquals("1398/02/03", text(user, R.id.govahinameDateEt));
        click(user, R.id.changeProfileInfoButton);
        waitFor(() -> "your profile was saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1398/02/03", driver(this, tel).getString("gavahiname_date"));
        assertEquals("02155550123", driver(this, tel).getString("phone_number"));
        assertEquals(2, driver(this, tel).getInt("gavahiname_type"));

        ViewPager pager = profile.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        Fragment bank = page(profile, com.obnolix.driver.fragment.BankSpecificationFragment.class);
        waitFor(() -> text(bank, R.id.bankNameEt).equals("Melli"));
        assertEquals("IR120000000000000000000001", text(bank, R.id.shebaEt));
        type(bank, R.id.ownerDepositNameEt, "S. Karimi");
        click(bank, R.id.changeBankInfoButton);
        waitFor(() -> "S. Karimi".equals(driver(this, tel).getString("owner_name")));

        pager.setCurrentItem(2);
        idle();
        Fragment car = page(profile, com.obnolix.driver.fragment.OutoSpecificationFragment.class);
        waitFor(() -> text(car, R.id.carNameTxt).equals("Pride"));
        assertEquals("1404/01/15", text(car, R.id.expiredDateInsuranceEt));
        assertEquals("345", text(car, R.id.pelak3Txt));
        type(car, R.id.carColorTxt, "silver");
        click(car, R.id.expiredDateInsuranceLayout);
        pick(profile, 1405, 3, 20);
        click(car, R.id.changeOutoInfoButton);
        waitFor(() -> "silver".equals(driver(this, tel).getString("car_color")));
        assertEquals("1405/03/20", driver(this, tel).getString("bime_sales_expired"));
        assertEquals("12 345 B 67", driver(this, tel).getString("pelak"));
    }

    /** Robolectric's legacy ImageDecoder cannot open a file descriptor (ImageView.setImageURI of a file): read it as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            return ReflectionHelpers.callStaticMethod(ImageDecoder.class, "createFromStream", ClassParameter.from(InputStream.class, new FileInputStream(fd)),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, animated), ClassParameter.from(ImageDecoder.Source.class, src));
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void carPhotoFromGalleryIsCroppedPreviewedAndUploaded() throws Exception {
        String tel = "09120000802";
        HomeActivity home = home(tel, "pelak", "12 345 B 67");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, drawer(home, null)).setup().get();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        Fragment car = page(profile, com.obnolix.driver.fragment.OutoSpecificationFragment.class);
        waitFor(() -> text(car, R.id.pelak4Txt).equals("67"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(car, R.id.selectDocTxt);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.abstract_dialog_listview);
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(profile.getCacheDir(), "gallery.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Robolectric.buildActivity(UCropActivity.class, crop).setup();
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.copy(picked.toPath(), new File(out.getPath()).toPath());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));

        Intent preview = shadowOf(profile).getNextStartedActivityForResult().intent;
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, preview).setup().get();
        List<android.widget.Button> buttons = new ArrayList<>();
        collect(result.getWindow().getDecorView(), android.widget.Button.class, buttons);
        buttons.get(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        shadowOf(profile).receiveResult(preview, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        assertEquals(View.VISIBLE, car.getView().findViewById(R.id.selectedImg).getVisibility());

        ((android.widget.Spinner) car.getView().findViewById(R.id.picTypeSp)).setSelection(1);
        click(car, R.id.changeOutoInfoButton);
        waitFor(() -> driver(this, tel).getInt("car_img_bytes") > 0);
        assertEquals("1", driver(this, tel).getString("img_type"));
    }
}
