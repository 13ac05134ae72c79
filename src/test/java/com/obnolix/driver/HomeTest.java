/*
 * Checks Home's drawer, bottom tabs, header and popup, and the screens they lead to. Each test
 * opens Home for its own driver, with fields set on the driver record through the home helper.
 * Clicks are checked through the next intent Home started and its request code. The opened screens
 * are then built from those intents to see what they load or change. The @After step writes the
 * language keys back, because languageChangeReachesHome switches the app to "ar".
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.contrarywind.view.WheelView;
import com.obnolix.driver.DataUtils.Driver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home: the drawer, the tabs, the header, the popup; and the screens and settings it leads to. */
public class HomeTest extends HomeTestBase {

    @After
    public void defaultLanguage() {
        // Runs after every test, so a language picked in one test never reaches the next.
        SharedPreferencesManager.write("localetag", 0);
        SharedPreferencesManager.write("localekey", "fa");
    }

    static ListView menu(HomeActivity home) {
        return home.findViewById(R.id.menu_list);
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        HomeActivity home = home("09120000501").get();
        ListView menu = menu(home);
        // Labels of rows 1 to 11; row 0 has no label check and opens ProfileActivity.
        String[] labels = {"Finance", "My bookings", "Trip history", "Car wear", "Invite friends", "Messages", "Rewards", "Guide", "Support", "Settings", "Sign out"};
        Class<?>[] screens = {ProfileActivity.class, FinanceActivity.class, ReservesListActivity.class, TravelListActivity.class, EstehlakActivity.class,
                InvitePeopleActivity.class, MessagesListActivity.class, RewardsActivity.class, WebViewActivity.class, WebViewActivity.class, SettingActivity.class};
        // Rows 0 and 1 are started for a result with codes 6000 and 5000; the other rows report
        // -1, which the shadow gives for a plain startActivity.
        int[] codes = {6000, 5000, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // One more row than labels, because row 0 comes before the labelled rows.
        assertEquals(labels.length + 1, menu.getAdapter().getCount());
        // Covers rows 0 to 10; row 11, sign out, is checked in its own test because it ends Home.
        for (int p = 0; p < screens.length; p++) {
            if (p > 0) assertEquals(labels[p - 1], text(menu.getAdapter().getView(p, null, menu), R.id.titleTxt));
            shadowOf(menu).performItemClick(p);
            // Taking each started intent off the queue leaves the next row only its own intent to
            // check.
            org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(screens[p].getName(), opened.intent.getComponent().getClassName());
            assertEquals(codes[p], opened.requestCode);
        }
    }

    @Test
    public void signOutRowClearsTheAccount() throws Exception {
        HomeActivity home = home("09120000502", "driver_status", "1").get();
        ListView menu = menu(home);
        assertEquals("Sign out", text(menu.getAdapter().getView(11, null, menu), R.id.titleTxt));
        shadowOf(menu).performItemClick(11);
        // Sign out asks first; the yes button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(SharedPreferencesManager.read("USERNAME", null));
        assertNull(SharedPreferencesManager.read("PASSWORD", null));
        assertNull(SharedPreferencesManager.read("driverStatus", null));
        // The shared driver info is cleared along with the stored credentials and status.
        assertNull(Driver.DriverInfo.driverId);
        // Signing out also asks the location service to stop.
        assertEquals(ConstantsURL.STOPFOREGROUND_ACTION, lastService(LObnolixService.class).getAction());
    }

    @Test
    public void bottomTabsSwitchFragments() throws Exception {
        HomeActivity home = home("09120000503").get();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        FragmentManager fm = home.getSupportFragmentManager();
        // tags and tabs line up by index; the loop starts at 1 because Home opens on its home tab,
        // and the last step returns there.
        String[] tags = {"form1Fragment", "incomeFragment", "DriverMessagesFragment", "form1Fragment"};
        int[] tabs = {R.id.action_home, R.id.action_income, R.id.action_messages, R.id.action_home};
        for (int t = 1; t < tabs.length; t++) {
            nav.findViewById(tabs[t]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tags[t], fm.findFragmentByTag(tags[t]).isVisible());
            // Switching tabs hides the previous fragment, so the earlier one must still exist and
            // report hidden.
            assertTrue(tags[t - 1], fm.findFragmentByTag(tags[t - 1]).isHidden());
        }
    }

    @Test
    public void extraInfoPopupOpensItsLink() throws Exception {
        HomeActivity home = home("09120000504", "extra_info", "Your car papers expire on Friday.", "extra_info_link", "http://service.example/papers").get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Your car papers expire on Friday.", text(popup.findViewById(android.R.id.content), R.id.titleTxt));
        // The popup's close button opens its link in WebViewActivity, passed as the url extra.
        popup.findViewById(R.id.closeBtn).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://service.example/papers", web.getStringExtra("url"));
    }

    @Test
    public void reloginOnResumeFillsTheMenuHeader() throws Exception {
        String tel = "09120000505";
        signedInDriver(tel);
        // Sets the names, credit and on-duty status that Home's menu header must show.
        store.call("/admin/driver", "tel", tel, "fname", "Leila", "lname", "Ahmadi", "credit", "25000", "driver_status", "1");
        // a new process (as when a notification opens Home): nothing of the driver is loaded yet
        Driver.DriverInfo.resetDriverInfo();
        // Only created and started; postCreate and resume wait until Form1 has logged in.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).create().start();
        // Form1 logs in as well: the replacement answers it first, and Home's re-login waits for its reply
        for (int k = 0; driver(tel).getString("device_id").isEmpty(); k++) {
            assertTrue("Form1 did not log in", k < 1500);
            Thread.sleep(10);
        }
        HomeActivity home;
        // Home is resumed, and total_distance awaited, while this thread holds the store's
        // monitor.
        synchronized (store) {
            home = c.postCreate(null).resume().visible().get();
            waitFor(() -> Driver.DriverInfo.total_distance != null);
        }
        // The header shows the last name before the first name.
        waitFor(() -> home.driverNameTxt.getText().toString().equals("Ahmadi Leila"));
        // 25000 is shown with a grouping comma and the word toman.
        assertEquals("25,000 toman", home.driverCreditTxt.getText().toString());
        assertEquals(home.getString(R.string.active_str), home.activeTxt.getText().toString());
    }

    @Test
    public void languageChangeReachesHome() throws Exception {
        HomeActivity home = home("09120000506").get();
        // Row 10 opens SettingActivity.
        shadowOf(menu(home)).performItemClick(10);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((View) settings.findViewById(R.id.langTxt).getParent()).performClick();
        Dialog lang = ShadowDialog.getLatestDialog();
        WheelView wheel = lang.findViewById(R.id.wheelview);
        // drag the wheel up to its last language
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 0, 0));
        lang.findViewById(R.id.closeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ar", SharedPreferencesManager.read("localekey", ""));
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        // Bottom tab 1 shows its title in the new language, so the change reaches Home without
        // reopening it.
        assertEquals("الدخل", nav.getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void settingsChangeTheMapType() throws Exception {
        String tel = "09120000507";
        // map_index 2 makes the tile map radio button checked when the settings load.
        HomeActivity home = home(tel, "map_index", "2").get();
        shadowOf(menu(home)).performItemClick(10);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View loading = settings.findViewById(R.id.loadingBar);
        // The loading bar hides once the settings have loaded; it shows again during the change
        // below.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertTrue(((RadioButton) settings.findViewById(R.id.tileMapRb)).isChecked());
        settings.findViewById(R.id.defaultMapRb).performClick();
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(0, driver(tel).getInt("map_index"));
        // The new choice is saved both on the server and on the device.
        assertEquals(0, (int) SharedPreferencesManager.readActiveMapIndex());
        assertTrue(((RadioButton) settings.findViewById(R.id.defaultMapRb)).isChecked());
    }

    @Test
    public void webPagesLoadTheirUrl() throws Exception {
        String tel = "09120000508";
        HomeActivity home = home(tel, "extra_info", "http://service.example/banner.png", "extra_info_link", "http://service.example/offer").get();
        // The banner opens extra_info_link, not the image in extra_info.
        form1(home).findViewById(R.id.bannerView).performClick();
        Intent banner = shadowOf(home).getNextStartedActivity();
        shadowOf(menu(home)).performItemClick(8);
        Intent guide = shadowOf(home).getNextStartedActivity();
        shadowOf(menu(home)).performItemClick(9);
        Intent support = shadowOf(home).getNextStartedActivity();
        // The support page is dingSupportURL followed by the driver's numeric id.
        String[] urls = {"http://service.example/offer", "https://portal.example/driver.html", ConstantsURL.dingSupportURL + driver(tel).getInt("id")};
        Intent[] pages = {banner, guide, support};
        for (int k = 0; k < pages.length; k++) {
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, pages[k]).setup().get();
            // Each page built from its intent must load exactly its url into the webview field.
            assertEquals(urls[k], shadowOf(web.webview).getLastLoadedUrl());
        }
    }

    @Test
    public void eConfigHidesAndDisablesViews() throws Exception {
        // e_config maps view ids to codes: "1" hides a view as GONE, "2" makes it INVISIBLE and
        // "4" removes its click listener; a view not listed, such as tripSettingCardView, keeps
        // its listener.
        HomeActivity home = home("09120000509", "e_config", "{\"openMap\":\"1\",\"openReserveList\":\"2\",\"requestNewFavoriteTrip\":\"4\"}").get();
        View f = form1(home);
        assertEquals(View.GONE, f.findViewById(R.id.openMap).getVisibility());
        assertEquals(View.INVISIBLE, f.findViewById(R.id.openReserveList).getVisibility());
        assertFalse(f.findViewById(R.id.requestNewFavoriteTrip).hasOnClickListeners());
        assertTrue(f.findViewById(R.id.tripSettingCardView).hasOnClickListeners());
    }
}
