/*
 * Checks, through Robolectric, what changes when the driver goes on or off duty: the driver record
 * on the server, shared preferences, Home's texts and the services Home starts or stops. Each Home
 * test sets fields on the driver record through the home helper, clicks through Form1 and its
 * dialogs, and waits with waitFor until the reply has landed before it asserts. Service tests
 * build a new service from the last intent that Home started. They then feed it simulated
 * locations, provider changes or boot broadcasts, and read the results from the system shadows.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;

import com.obnolix.driver.custom.LoadingYesNoDialog;
import com.obnolix.driver.custom.TripSettingDialog;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Going on and off duty, and what runs while the driver is on duty. */
public class DutyTest extends HomeTestBase {

    /** Form1's start button -> TripSettingDialog -> setStatus(1, flags). */
    void startWork(HomeActivity home) {
        // The same card either starts or ends work; while the driver is off duty it opens the trip
        // settings dialog.
        form1(home).findViewById(R.id.startWorkCardView).performClick();
        TripSettingDialog dlg = (TripSettingDialog) ShadowDialog.getLatestDialog();
        // Ticking both options makes the start request carry them; startAndEndWork reads them back
        // as other=1, traffic=1 and isGold true.
        dlg.findViewById(R.id.selectGoldChk).performClick();
        dlg.findViewById(R.id.trafficSwitch).performClick();
        dlg.findViewById(R.id.verifyBtn).performClick();
        // The dialog closes only after the start request has been handled, so every caller's
        // asserts depend on this wait.
        waitFor(() -> !dlg.isShowing());
    }

    @Test
    public void startAndEndWork() throws Exception {
        String tel = "09120000511";
        // The driver record's service_status is set to 5 before Home opens.
        HomeActivity home = home(tel, "service_status", "5").get();
        View f = form1(home);
        startWork(home);
        JSONObject d = driver(tel);
        assertEquals("1", d.getString("driver_status"));
        assertEquals("1", d.getString("other"));
        assertEquals("1", d.getString("traffic"));
        // even_odd stays 0 because startWork never touches that option in the dialog.
        assertEquals("0", d.getString("even_odd"));
        assertEquals(d.getString("driver_code"), text(f, R.id.driverCodeTxt));
        assertEquals(home.getString(R.string.end_work), text(f, R.id.workStatusTxt));
        assertTrue(SharedPreferencesManager.read("isGold", false));
        // lastService gives the latest intent Home started for the class; its action shows that
        // the location service was asked to run in the foreground.
        assertEquals(ConstantsURL.STARTFOREGROUND_ACTION, lastService(LObnolixService.class).getAction());

        // On duty, the same card asks for a yes/no confirmation instead of opening the trip
        // dialog.
        f.findViewById(R.id.startWorkCardView).performClick();
        LoadingYesNoDialog end = (LoadingYesNoDialog) ShadowDialog.getLatestDialog();
        end.findViewById(R.id.yesBtn).performClick();
        waitFor(() -> !end.isShowing());
        assertEquals("0", driver(tel).getString("driver_status"));
        assertEquals(home.getString(R.string.start_work), text(f, R.id.workStatusTxt));
        // The default here is true, so a false result proves that false was stored, not merely
        // that the key was removed.
        assertFalse(SharedPreferencesManager.read("isGold", true));
        assertEquals(ConstantsURL.STOPFOREGROUND_ACTION, lastService(LObnolixService.class).getAction());
    }

    @Test
    public void refusedStartLeavesTheDialogToRetryOrClose() throws Exception {
        // The suspended field is set on this driver, and the start request is expected to be
        // refused.
        HomeActivity home = home("09120000517", "suspended", "1").get();
        form1(home).findViewById(R.id.startWorkCardView).performClick();
        TripSettingDialog dlg = (TripSettingDialog) ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.verifyBtn).performClick();
        // The verify button showing again marks the end of the request; the dialog stays open so
        // the driver can retry.
        waitFor(() -> dlg.findViewById(R.id.verifyBtn).getVisibility() == View.VISIBLE);
        assertTrue(dlg.isShowing());
        // Back still closes the dialog after a refusal, and the driver record stays off duty.
        dlg.onBackPressed();
        assertFalse(dlg.isShowing());
        assertEquals("0", driver("09120000517").getString("driver_status"));
    }

    @Test
    public void tripSettingsNeedTheDriverOnDuty() throws Exception {
        // No driver_status is given, so the driver starts off duty.
        HomeActivity home = home("09120000513").get();
        form1(home).findViewById(R.id.tripSettingCardView).performClick();
        // A null latest dialog means the settings card opened nothing; a toast explains why
        // instead.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(home.getString(R.string.change_setting_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationIsSentOnlyWhileOnDuty() throws Exception {
        String tel = "09120000512";
        HomeActivity home = home(tel).get();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // off duty, Home tells the location service to stop: it leaves the foreground and tracks nothing
        LObnolixService off = Robolectric.buildService(LObnolixService.class, lastService(LObnolixService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(off).isStoppedBySelf());
        assertTrue(shadowOf(off).isForegroundStopped());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        startWork(home);
        // A separate instance for the start intent; start id 2 just follows the earlier command.
        Robolectric.buildService(LObnolixService.class, lastService(LObnolixService.class)).create().startCommand(0, 2);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(35.7);
        at.setLongitude(51.4);
        at.setTime(System.currentTimeMillis());
        // The simulated location reaches every listener the service registered with the
        // LocationManager.
        shadowOf(lm).simulateLocation(at);
        // The server stores the position sent by the service as "lat,lng" text, so this polls
        // until that exact value is there.
        waitFor(() -> driver(tel).getString("pos").equals("35.7,51.4"));
    }

    /** A fix is broadcast to the app's own screens only. */
    @Test
    public void locationFixesStayInsideTheApp() {
        Intent start = new Intent(app, LObnolixService.class).setAction(ConstantsURL.STARTFOREGROUND_ACTION);
        Robolectric.buildService(LObnolixService.class, start).create().startCommand(0, 1);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(at);
        // Idling the main looper lets the broadcast sent on the location update be recorded before
        // the list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the first recorded broadcast whose status extra is 1000; a missing extra reads as
        // 0 and is skipped.
        Intent fix = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("status", 0) == 1000).findFirst().get();
        // The broadcast names the app's own package, so receivers in other apps never get it.
        assertEquals(app.getPackageName(), fix.getPackage());
    }

    /** Started again, the service keeps one location request; destroyed, it keeps none. */
    @Test
    public void locationUpdatesEndWithTheService() {
        Intent start = new Intent(app, LObnolixService.class).setAction(ConstantsURL.STARTFOREGROUND_ACTION);
        // Two start commands on the same instance, to show that the second does not add another
        // listener.
        ServiceController<LObnolixService> svc = Robolectric.buildService(LObnolixService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        LocationManager lm = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        svc.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsWatcherWarnsWhileOnDuty() throws Exception {
        // driver_status 1 makes Home open with the driver on duty.
        HomeActivity home = home("09120000514", "driver_status", "1").get();
        form1(home).findViewById(R.id.tripSettingCardView).performClick();
        SwitchCompat location = ShadowDialog.getLatestDialog().findViewById(R.id.location);
        // The location switch in the trip settings dialog mirrors whether device location is on.
        assertTrue(location.isChecked());
        LocationManager lm = app.getSystemService(LocationManager.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        // The watcher reacts to this broadcast, so it is sent by hand after each change to the
        // shadow's location state.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(() -> !location.isChecked());
        // The warning is posted as notification 2000 with the gps_error text.
        assertEquals(app.getString(R.string.gps_error), shadowOf(shadowOf(nm).getNotification(2000)).getContentText());
        shadowOf(lm).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(location::isChecked);
        // Turning location back on cancels notification 2000 and checks the switch again.
        assertNull(shadowOf(nm).getNotification(2000));
    }

    @Test
    public void chatHeadWhileInTheBackgroundOnDuty() throws Exception {
        ActivityController<HomeActivity> home = home("09120000515", "driver_status", "1");
        // Overlays are allowed so that the chat head can be added to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // The only running task has a launcher on top, so Home is treated as being in the
        // background once it pauses.
        shadowOf(am).setTasks(Collections.singletonList(other));
        home.pause();
        Intent head = lastService(ChatHeadService.class);
        ChatHeadService svc = Robolectric.buildService(ChatHeadService.class, head).create().get();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        // The service's chatHead view being among the window manager's views shows the head is on
        // screen.
        assertTrue(wm.getViews().contains(svc.chatHead));
        while (shadowOf(app).getNextStoppedService() != null) ;
        home.resume();
        // Coming back to the front stops ChatHeadService.
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsLocationAndPushServices() throws Exception {
        signedInDriver("09120000516");
        // driverStatus "1" marks the stored driver as on duty before the boot broadcast.
        SharedPreferencesManager.write("driverStatus", "1");
        SharedPreferencesManager.write("TOKEN", "");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver's work on the main looper run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConstantsURL.STARTFOREGROUND_ACTION, lastService(LObnolixService.class).getAction());
        assertEquals(ConstantsURL.STARTFOREGROUND_ACTION, lastService(RObnolixService.class).getAction());
    }

    @Test
    public void olderHomeStartsLocationTrackingOnceLocationIsGranted() throws Exception {
        signedInDriver("09120000517");
        SharedPreferencesManager.write("today", "2024-05-01");
        // Without location permission the older Home activity must not start tracking.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        com.zalbeza.driver.Home older = Robolectric.buildActivity(com.zalbeza.driver.Home.class).setup().get();
        assertNull(lastService(LObnolixService.class));
        // the driver grants location when asked
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the result the system would send after the prompt: request code 99 and a
        // granted result.
        older.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastService(LObnolixService.class) != null);
    }
}
