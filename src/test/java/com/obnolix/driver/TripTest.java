/*
 * Drives the trip flow end to end: offers arriving over RabbitMQ or FCM, the offer screen, the
 * trip in progress, a passenger's edit, finishing with credit and rating, and push and token
 * handling. Each test seeds the store, runs the app's screens through Robolectric, and delivers
 * pushes either by starting RObnolixService or by broadcasting FCM intents. It then runs the
 * FCMJobService job those pushes schedule. next() takes started activities and services from the
 * shadow application's queues and consumes any unrelated starts, so helpers must be called in the
 * order the app starts things. Screens opened by open() are recorded and destroyed newest first
 * after each test, and the RabbitMQ service is destroyed while its connection's closing is
 * awaited.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.adapter.MessagesAdapter;
import com.obnolix.driver.custom.CancelReasonsDialog;
import com.obnolix.driver.custom.RejectRequestDialog;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Trip offers, the trip in progress, a trip edit, finish and rating, pushes. */
public class TripTest extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller open() builds; close() tears them all down and destroy() ends one early.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only by tests that consume pushes over RabbitMQ; close() skips it when null.
     */
    ServiceController<RObnolixService> rabbit;

    @Before
    public void device() throws Exception {
        // DriverInfo and TTransitInfo are static, so each test starts from reset values instead of
        // the previous test's trip.
        Driver.DriverInfo.resetDriverInfo();
        Driver.TTransitInfo.resetTTransitInfo();
        // Gives every data source an empty MediaInfo, so any playback the app starts finds media
        // info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void close() {
        // Newest first, so each screen is stopped and destroyed before the screen that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        if (rabbit != null) {
            RObnolixService r = rabbit.destroy().get();
            // its onDestroy deletes the queue and closes the connection on a thread of its own
            waitFor(() -> r.connection == null || !r.connection.isOpen());
        }
    }

    // ---- helpers

    /** The next started activity (or service) of class c, skipping others. */
    Intent next(Class<?> c, boolean service) {
        // A one-element array, because the lambda can only write through an effectively final
        // holder.
        Intent[] f = new Intent[1];
        waitFor(() -> {
            // Each poll drains the chosen queue. Starts of other classes, and intents without a
            // component, are consumed and lost, so a later next() for them finds nothing.
            for (Intent i; (i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return (f[0] = i) != null;
            return false;
        });
        return f[0];
    }

    <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs the screen through create, start and resume with the given intent.
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        // Splash installs a crash reporter that ends the process, here the test JVM all classes share
        Thread.setDefaultUncaughtExceptionHandler(null);
        opened.add(a);
        // The trip screen's delayed first redraw happens before the caller gets the screen, so it
        // cannot move the camera or markers during an assertion.
        if (c == InTransitActivity.class) settle((InTransitActivity) a.get());
        return a.get();
    }

    /** As a driver's pace allows: the trip screen's map draws once more (and moves the camera) 2 s after it is ready. */
    static void settle(InTransitActivity in) {
        // The map must exist before a camera listener can be attached to it.
        waitFor(() -> in.googleMap != null);
        int[] moves = {0};
        // Counts camera moves; the first move marks the delayed redraw as done.
        in.googleMap.setOnCameraChangeListener(p -> moves[0]++);
        waitFor(() -> moves[0] > 0);
    }

    static String ll(LatLng p) {
        // Plain double concatenation: 35.80 prints as "35.8", so comparisons must use that form.
        return p.latitude + "," + p.longitude;
    }

    /** Lets the system destroy a screen that finished itself. */
    void destroy(Activity a) {
        // Finds the controller holding a and returns right after removing it, so the list is never
        // changed while the loop still walks it; a screen never opened here is left alone.
        for (ActivityController<?> c : opened)
            if (c.get() == a) {
                opened.remove(c);
                c.pause().stop().destroy();
                return;
            }
    }

    static void click(View v) {
        v.performClick();
        // Idling the main looper runs whatever the click posted, such as dialogs, toasts or
        // starts, before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        // The most recent dialog shown anywhere, so right after a click it is the one that click
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    /** A driver signed in on this device and on duty at a spot of its own. */
    JSONObject driver(String tel, String pos) throws Exception {
        signedInDriver(tel);
        // The returned record carries the driver's id, which pushes() waits for in preferences.
        return (JSONObject) store.call("/admin/driver", "tel", tel, "driver_status", "1", "pos", pos);
    }

    /** Once Home's login has answered: RObnolixService (as Home started it) consumes the driver's queue. */
    void pushes(JSONObject d) {
        // Waits until Home's login has stored this driver's id before taking the RObnolixService
        // start Home made.
        waitFor(() -> d.getString("id").equals(SharedPreferencesManager.read("DriverId", null)));
        // Delivers Home's own start intent to the service, so the service consumes the driver's
        // queue as in the app.
        rabbit = Robolectric.buildService(RObnolixService.class, next(RObnolixService.class, true)).create().startCommand(0, 1);
    }

    /** Runs the job the FirebaseJobDispatcher stand-in handed to FCMJobService. */
    void runJob() {
        // The job's start is taken from the started-service queue, so a push must have scheduled
        // it first, or the wait fails.
        Robolectric.buildService(FCMJobService.class, next(FCMJobService.class, true)).create().startCommand(0, 1);
    }

    /** The passenger's side offers a trip to this driver; returns its id. */
    int offer(String tel, String... kv) throws Exception {
        // Defaults come first and the caller's pairs are appended. The passenger number reuses the
        // driver's digits: "09120006002" gives substring(4) "0006002", so "09350006002".
        List<String> p = new ArrayList<>(Arrays.asList("driver", tel, "passenger_tel", "0935" + tel.substring(4), "passenger_name", "Ali",
                "src", "35.71,51.41", "src_title", "Azadi Sq", "dst", "35.75,51.45", "dst_title", "Tajrish", "wait", "60"));
        Collections.addAll(p, kv);
        return ((JSONObject) store.call("/passenger/offer", p.toArray(new String[0]))).getInt("id");
    }

    /** A driver route called as the app calls it. */
    Object api(String tel, String path, String... kv) {
        // Sends tel with the password "pw-" + tel, so a driver seeded directly must be given that
        // pass, as the taken-offer test does.
        List<String> p = new ArrayList<>(Arrays.asList("tel", tel, "password", "pw-" + tel));
        Collections.addAll(p, kv);
        return store.call(path, p.toArray(new String[0]));
    }

    JSONObject trip(int id) {
        // Admin calls take string values, so the id is passed as text.
        return (JSONObject) store.call("/admin/trip", "id", "" + id);
    }

    /** The app's start (Splash logs in, opens Home) with RObnolixService consuming the driver's pushes. */
    void onDuty(String tel, String pos) throws Exception {
        JSONObject d = driver(tel, pos);
        // An empty intent, as at launch; open() then clears the crash handler Splash installs.
        open(SplashActivity.class, new Intent());
        // Home is built from the intent Splash started, so it gets what Splash fetched.
        open(HomeActivity.class, next(HomeActivity.class, false));
        pushes(d);
    }

    /** On duty; n offers pushed, the first push's job run: the offer screen it leads to. */
    NewRequestActivity offerScreen(String tel, String[]... offers) throws Exception {
        onDuty(tel, "");
        for (String[] o : offers) offer(tel, o);
        // One job run serves all the offers pushed before it; the carousel test expects both
        // offers on one screen.
        runJob();
        // The job goes through Home, which opens the offer screen, so the two starts are taken in
        // that order.
        open(HomeActivity.class, next(HomeActivity.class, false));
        return open(NewRequestActivity.class, next(NewRequestActivity.class, false));
    }

    /** A trip this driver accepted (and, if boarded, picked up) before the app's start: Splash -> Home -> InTransit. */
    InTransitActivity inTrip(String tel, boolean boarded, boolean withPushes, String... offer) throws Exception {
        JSONObject d = driver(tel, "");
        // Offer, accept and, optionally, boarding happen through the routes before Splash runs, so
        // Splash finds an active trip and Home forwards to the trip screen.
        int id = offer(tel, offer);
        api(tel, "/trips/accept", "trip_id", "" + id);
        if (boarded) api(tel, "/trips/passengerBoarded", "transit_id", "" + id);
        open(SplashActivity.class, new Intent());
        open(HomeActivity.class, next(HomeActivity.class, false));
        // Pushes are consumed only on request, since starting the service waits for Home's login
        // and opens a connection close() must wait on.
        if (withPushes) pushes(d);
        return open(InTransitActivity.class, next(InTransitActivity.class, false));
    }

    /** Another app is on top (the app's process keeps only its foreground service): the pushes then also post notifications. */
    void inBackground() {
        // Lists only this app's process, with a foreground-service importance, so code that looks
        // for this app in the foreground finds it absent.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));
    }

    Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the id to be posted and returns what is posted then. A later post under the
        // same id replaces it, which the passenger-cancel test relies on.
        waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    /** The screen a tap on the notification opens. */
    static String tapOpens(Notification n) {
        // Reads the component of the intent inside the PendingIntent without firing it.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** The driver's last push as FCM delivers it: the same keys as gcm.notification.* extras, to the receiver. */
    void fcm(String tel) {
        JSONArray all = (JSONArray) store.call("/admin/pushes", "tel", tel);
        // Takes the newest push's body. Each key becomes a "gcm.notification." extra with a string
        // value; for example, a body {"type":3} gives gcm.notification.type = "3".
        JSONObject body = all.optJSONObject(all.length() - 1).optJSONObject("body");
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Iterator<String> k = body.keys(); k.hasNext(); ) {
            String key = k.next();
            i.putExtra("gcm.notification." + key, body.optString(key));
        }
        // Sent as an ordered broadcast, then the main looper is idled, so the receiver has run
        // before fcm() returns.
        app.sendOrderedBroadcast(i, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- offers over RabbitMQ

    @Test
    public void offerPushedOverRabbitOpensNewRequest() throws Exception {
        // The driver's position lies next to the passenger source used below, so the offer reaches
        // this driver.
        onDuty("09120006001", "29.61,52.53");
        // Set before the offer, so its handling sees the app in the background and posts a
        // notification.
        inBackground();
        // a passenger near the driver, who is on duty: the replacement offers the trip and publishes type 3
        store.call("/passenger/offer", "passenger_tel", "09350006001", "src", "29.62,52.54", "dst", "29.65,52.50", "dst_title", "Eram", "wait", "60");
        // Runs the job the pushed offer scheduled.
        runJob();
        // with the app in the background the offer is also notified, and a tap opens the offer screen
        assertEquals(NewRequestActivity.class.getName(), tapOpens(notification(30)));
        open(HomeActivity.class, next(HomeActivity.class, false));
        NewRequestActivity req = open(NewRequestActivity.class, next(NewRequestActivity.class, false));
        assertEquals("Eram", req.dstTxt.getText().toString());
        // A single offer uses the single-trip layout, whose own accept button is visible.
        assertEquals(View.VISIBLE, req.acceptTransitBtn.getVisibility());
    }

    @Test
    public void pushesArriveAgainAfterTheConnectionDrops() throws Exception {
        String tel = "09120006019";
        // Built without Splash or Home: the driver id is written by hand and the service is
        // started directly.
        JSONObject d = signedInDriver(tel);
        SharedPreferencesManager.write("DriverId", d.getString("id"));
        rabbit = Robolectric.buildService(RObnolixService.class, new Intent(app, RObnolixService.class)).create().startCommand(0, 1);
        RObnolixService r = rabbit.get();
        // Records the id the service generates as the driver's device_id, so the store's pushes
        // for this driver match this service.
        store.call("/admin/driver", "tel", tel, "device_id", r.generateClientId());
        waitFor(() -> r.channel != null && r.channel.isOpen());
        com.rabbitmq.client.Connection dropped = r.connection;
        // Abort cuts the connection abruptly. The push below can arrive only if the service opens
        // a new connection on its own.
        dropped.abort();
        // Type 4 opens the no-updating screen with the push body, as the FCM notices test also
        // shows.
        store.call("/admin/push", "tel", tel, "type", "4", "body", "Back online");
        NoUpdatingInternetErrorActivity error = open(NoUpdatingInternetErrorActivity.class, next(NoUpdatingInternetErrorActivity.class, false));
        assertEquals("Back online", text(error, R.id.msgTxt));
    }

    /** The offer's job runs until the offers it asked for are shown. */
    @Test
    public void offerJobRunsUntilItsReplyIsHandled() throws Exception {
        String tel = "09120006020";
        signedInDriver(tel);
        offer(tel);
        fcm(tel);
        FCMJobService job;
        // While this thread holds the store's lock, the store cannot answer the job's request, so
        // the job has not stopped itself yet.
        synchronized (store) {
            job = Robolectric.buildService(FCMJobService.class, next(FCMJobService.class, true)).create().startCommand(0, 1).get();
            assertFalse(shadowOf(job).isStoppedBySelf());
        }
        // Once the lock is released, the reply arrives and the job opens Home; only after that has
        // it stopped itself.
        next(HomeActivity.class, false);
        assertTrue(shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void anOfferWhoseIdIsPartOfARejectedIdIsShown() throws Exception {
        String tel = "09120006021";
        signedInDriver(tel);
        int id = offer(tel);
        // For example, id 7 is saved as " 73". A plain substring check would find 7, but the offer
        // is expected to be shown, so whole ids must be compared.
        SharedPreferencesManager.write("rejected_transitIds", " " + id + "3");
        fcm(tel);
        runJob();
        // Home's newTransitObjectInfo extra holds the offers to show as a JSON array.
        JSONArray shown = new JSONArray(next(HomeActivity.class, false).getStringExtra("newTransitObjectInfo"));
        assertEquals(id, shown.getJSONObject(0).getInt("id"));
    }

    @Test
    public void acceptOpensTheTripInProgress() throws Exception {
        NewRequestActivity req = offerScreen("09120006002", new String[]{"passenger_name", "Reza"});
        click(req.acceptTransitBtn);
        open(HomeActivity.class, next(HomeActivity.class, false));
        InTransitActivity in = open(InTransitActivity.class, next(InTransitActivity.class, false));
        assertEquals("Reza", text(in, R.id.nameTxt));
        // Accepting fills TTransitInfo with the trip's id, which is used to read the store's
        // record.
        JSONObject t = trip(Driver.TTransitInfo.id);
        assertEquals(1, t.getInt("status"));
        assertEquals("09120006002", t.getString("driver"));
    }

    @Test
    public void offerTakenByAnotherDriverShowsTheServersMessage() throws Exception {
        NewRequestActivity req = offerScreen("09120006003", new String[0]);
        // A second driver with the pass that api() sends, so it can call the driver routes.
        store.call("/admin/driver", "tel", "09120006903", "pass", "pw-09120006903");
        // The other driver accepts first, so this driver's accept is turned down with the server's
        // message.
        api("09120006903", "/trips/accept", "trip_id", req.transitId);
        click(req.acceptTransitBtn);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("another driver took this trip", ((TextView) dialog().findViewById(R.id.titleTxt)).getText().toString());
        click(dialog().findViewById(R.id.closeBtn));
        // Closing the message ends the offer screen, and the trip keeps the other driver.
        assertTrue(req.isFinishing());
        assertEquals("09120006903", trip(Integer.parseInt(req.transitId)).getString("driver"));
    }

    @Test
    public void twoOffersShowAsACarouselAndTheMiddleOneIsPicked() throws Exception {
        NewRequestActivity req = offerScreen("09120006004", new String[]{"dst_title", "Tajrish"},
                new String[]{"dst_title", "Vanak", "dst", "35.76,51.41"});
        RecyclerView rv = req.findViewById(R.id.newTripsRV);
        assertEquals(View.VISIBLE, rv.getVisibility());
        // With two offers the carousel is shown and the single-trip accept button is hidden.
        assertEquals(View.GONE, req.acceptTransitBtn.getVisibility());
        assertEquals(2, rv.getAdapter().getItemCount());
        // swipe to the second card: when the list settles, the card in the middle is the shown trip
        rv.smoothScrollToPosition(1);
        waitFor(() -> "Vanak".equals(req.dstTxt.getText().toString()));
        // After the carousel settles on the second card, the map shows that offer's destination
        // marker.
        assertTrue(req.googleMap.getMarkers().stream().anyMatch(m -> ll(m.getPosition()).equals("35.76,51.41")));
        // the shown trip's destination, source and pickup alone: no pickup marker of a redraw before
        assertEquals(3, req.googleMap.getMarkers().size());
        RecyclerView.ViewHolder second = rv.findViewHolderForAdapterPosition(1);
        // Each card carries its own accept button; tapping the second card's button accepts that
        // card's trip.
        click(second.itemView.findViewById(R.id.acceptTransitBtn));
        // The accept answers later, so the test waits for the trip id before reading it.
        waitFor(() -> Driver.TTransitInfo.id > 0);
        assertEquals("Vanak", Driver.TTransitInfo.dst_title);
        assertEquals(1, trip(Driver.TTransitInfo.id).getInt("status"));
    }

    @Test
    public void timeoutAsksWhyAndTheRejectedOfferIsNotShownAgain() throws Exception {
        // The shortest wait, so the offer times out while the test runs.
        NewRequestActivity req = offerScreen("09120006005", new String[]{"wait", "1"});
        String id = req.transitId;
        waitFor(() -> dialog() instanceof RejectRequestDialog && dialog().isShowing());
        RejectRequestDialog reject = (RejectRequestDialog) dialog();
        click(reject.findViewById(R.id.reason2));
        click(reject.findViewById(R.id.verifyBtn));
        // The screen finishes as soon as the reason is confirmed, while the store records the
        // rejection later.
        assertTrue(req.isFinishing());
        waitFor(() -> trip(Integer.parseInt(id)).getJSONArray("rejected").length() == 1);
        assertEquals("Heavy traffic", trip(Integer.parseInt(id)).getString("reject_reason"));
        // The rejected id is also kept locally, and later offer lists are filtered by it.
        assertTrue(SharedPreferencesManager.read("rejected_transitIds", "").contains(id));
        // Ends the finished screen now, so close() does not tear it down again.
        destroy(req);
        // the next offer's push brings only the new trip
        int next = offer("09120006005", "dst_title", "Vanak");
        runJob();
        JSONArray shown = new JSONArray(next(HomeActivity.class, false).getStringExtra("newTransitObjectInfo"));
        // The rejected trip is filtered out, leaving only the new offer.
        assertEquals(1, shown.length());
        assertEquals(next, shown.getJSONObject(0).getInt("id"));
    }

    @Test
    public void thePushReceiverPassesOnAnIntentWithoutExtras() {
        // A registration intent with no extras; the test passes when onReceive handles it without
        // throwing.
        new com.zalbeza.driver.GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION"));
    }

    // ---- the trip in progress

    @Test
    public void arrivedThenBoarded() throws Exception {
        InTransitActivity in = inTrip("09120006006", false, false);
        int id = Driver.TTransitInfo.id;
        click(in.findViewById(R.id.reachView));
        // Arrival needs a confirmation; the yes button sends it.
        click(dialog().findViewById(R.id.yesBtn));
        waitFor(() -> "the passenger was told you are there".equals(ShadowToast.getTextOfLatestToast()));
        // The store marks the trip with alarm_at once the arrival is announced.
        assertTrue(trip(id).has("alarm_at"));
        click(in.findViewById(R.id.getOnView));
        click(dialog().findViewById(R.id.yesBtn));
        // After boarding, the finish button replaces the two-button row and the trip's status
        // moves to 2.
        waitFor(() -> in.findViewById(R.id.finishTransitBtn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, in.findViewById(R.id.twoBtnsLayout).getVisibility());
        assertEquals(2, trip(id).getInt("status"));
    }

    /** Location refused for good, so Android denies each request at once: the denial asks no more. */
    @Test
    public void locationRefusedForGoodIsNotAskedForAgain() throws Exception {
        // Denied before the trip screen asks, so its request is already answered with a denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InTransitActivity in = inTrip("09120006019", false, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(in).getLastRequestedPermission();
        // Feeds the denial back as the system would for a permission refused for good.
        in.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means the screen made no new request after the denial.
        assertSame(asked, shadowOf(in).getLastRequestedPermission());
    }

    @Test
    public void cancelSendsTheReason() throws Exception {
        InTransitActivity in = inTrip("09120006007", false, false);
        int id = Driver.TTransitInfo.id;
        click(in.findViewById(R.id.cancelTransitBtn));
        Dialog d = dialog();
        ViewGroup radios = d.findViewById(R.id.radios);
        // The second radio, whose text is cancel_reason_2, as the stored reason shows.
        click(radios.getChildAt(1));
        ((EditText) d.findViewById(R.id.otherReasonEt)).setText("flat tyre");
        click(d.findViewById(R.id.verifyBtn));
        waitFor(in::isFinishing);
        assertEquals(4, trip(id).getInt("status"));
        // The chosen reason's text and the typed text are joined with "|", giving cancel_reason_2
        // + "|flat tyre".
        assertEquals(in.getString(R.string.cancel_reason_2) + "|flat tyre", trip(id).getString("cancel_reason"));
        // The local trip is cleared once the cancel is done.
        assertEquals(0, Driver.TTransitInfo.id);
    }

    /** The harmless mistake: confirming a cancel with no reason asks for one and sends nothing. */
    @Test
    public void cancelWithoutAReasonAsksForOne() throws Exception {
        InTransitActivity in = inTrip("09120006008", false, false);
        click(in.findViewById(R.id.cancelTransitBtn));
        CancelReasonsDialog d = (CancelReasonsDialog) dialog();
        // Confirms with no reason chosen and no text typed.
        click(d.findViewById(R.id.verifyBtn));
        assertEquals(in.getString(R.string.enter_reject_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(1, trip(Driver.TTransitInfo.id).getInt("status"));
        assertFalse(in.isFinishing());
    }

    @Test
    public void chatWithThePassenger() throws Exception {
        String tel = "09120006009";
        JSONObject d = driver(tel, "");
        int id = offer(tel);
        api(tel, "/trips/accept", "trip_id", "" + id);
        // The passenger's line exists before the app starts, so the unread count shows 1 when the
        // trip screen opens.
        store.call("/passenger/chat", "trip_id", "" + id, "msg", "I am at the gate");
        open(SplashActivity.class, new Intent());
        open(HomeActivity.class, next(HomeActivity.class, false));
        pushes(d);
        InTransitActivity in = open(InTransitActivity.class, next(InTransitActivity.class, false));
        waitFor(() -> "1".equals(text(in, R.id.msgCountTxt)));
        click(in.findViewById(R.id.chatLayout));
        Dialog chat = dialog();
        ListView list = chat.findViewById(R.id.message_listview);
        // Messages load after the dialog opens, so the test waits for the first one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) chat.findViewById(R.id.msgEt)).setText("Coming");
        click(chat.findViewById(R.id.sendMessageBtn));
        waitFor(() -> list.getAdapter().getCount() == 2);
        // the passenger's next line is pushed as type 5 and appears in the open chat
        store.call("/passenger/chat", "trip_id", "" + id, "msg", "Thanks");
        // Arrives over the open RabbitMQ connection while the chat dialog is showing.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Thanks", ((MessagesAdapter) list.getAdapter()).getItem(2).getBody());
        // The driver's line is second in /chat/get, after the passenger's first.
        assertEquals("Coming", ((JSONArray) api(tel, "/chat/get")).getJSONObject(1).getString("msg"));
    }

    @Test
    public void passengersCancelClosesTheTrip() throws Exception {
        // an in-order trip with two minutes left, the app in the background
        InTransitActivity in = inTrip("09120006010", true, true, "in_order", "1", "pause_minutes", "2");
        int id = Driver.TTransitInfo.id;
        inBackground();
        store.call("/passenger/cancel", "trip_id", "" + id);
        // Keeps the object first posted under id 20, so its replacement by the job can be
        // detected.
        Notification pushed = notification(20);
        runJob();
        // the job's notices open the trip screen: little time left (20) and the cancel (40)
        waitFor(() -> notification(20) != pushed);
        assertEquals(InTransitActivity.class.getName(), tapOpens(notification(20)));
        assertEquals(InTransitActivity.class.getName(), tapOpens(notification(40)));
        // The cancel clears the local trip before the closing dialog is checked.
        waitFor(() -> Driver.TTransitInfo.id == 0);
        Dialog d = dialog();
        assertEquals(in.getString(R.string.cancel_transit_by_passenger), ((TextView) d.findViewById(R.id.titleTxt)).getText().toString());
        click(d.findViewById(R.id.closeBtn));
        assertTrue(in.isFinishing());
    }

    @Test
    public void wazeOffersTheNavigationApps() throws Exception {
        // For each pair, registers an activity in that package that handles VIEW with that scheme,
        // so the chooser has two navigation apps to offer.
        for (String[] a : new String[][]{{"com.waze", "waze"}, {"net.osmand", "geo"}}) {
            ComponentName c = new ComponentName(a[0], a[0] + ".Nav");
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme(a[1]);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        InTransitActivity in = inTrip("09120006011", false, false);
        click(in.findViewById(R.id.navigatorLayout));
        Dialog waze = dialog();
        // before the passenger is aboard the destination is refused
        click(waze.findViewById(R.id.dstCardView));
        assertEquals(in.getString(R.string.isdisable_before_geton_passnger), ((TextView) dialog().findViewById(R.id.titleTxt)).getText().toString());
        // The source is allowed before boarding and opens a chooser.
        click(waze.findViewById(R.id.srcCardView));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The first intent points at the trip's source, 35.71,51.41, with navigation on.
        assertEquals("waze://?ll=35.71,51.41&navigate=yes", first.getDataString());
        // Compared as sets, since only which packages are offered is asserted, not their order.
        assertEquals(new HashSet<>(Arrays.asList("com.waze", "net.osmand")),
                new HashSet<>(Arrays.asList(first.getPackage(), ((Intent) more[0]).getPackage())));
        // once the passenger is aboard the destination opens the navigator
        click(in.findViewById(R.id.getOnView));
        click(dialog().findViewById(R.id.yesBtn));
        waitFor(() -> in.findViewById(R.id.finishTransitBtn).getVisibility() == View.VISIBLE);
        click(in.findViewById(R.id.navigatorLayout));
        click(dialog().findViewById(R.id.dstCardView));
        Intent toDst = shadowOf(app).getNextStartedActivity();
        // After boarding, the destination 35.75,51.45 is opened the same way.
        assertEquals("waze://?ll=35.75,51.45&navigate=yes", ((Intent) toDst.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    // ---- the trip edited

    @Test
    public void editedTripReloadsWithTheNewDestination() throws Exception {
        // With pushes, so the passenger's edit reaches the app.
        inTrip("09120006012", false, true);
        int id = Driver.TTransitInfo.id;
        store.call("/passenger/edit", "trip_id", "" + id, "dst", "35.80,51.50", "dst_title", "Niavaran");
        runJob();
        EditTransitDialogActivity edit = open(EditTransitDialogActivity.class, next(EditTransitDialogActivity.class, false));
        // The edit screen shows the old and the new destination side by side.
        assertEquals("Tajrish", text(edit, R.id.dstTitleTxt));
        assertEquals("Niavaran", text(edit, R.id.newDstTitleTxt));
        // the new path on the map
        click(((ViewGroup) edit.findViewById(R.id.buttonsLayout)).getChildAt(2));
        MapActivity map = open(MapActivity.class, next(MapActivity.class, false));
        waitFor(() -> map.googleMap != null);
        List<LatLng> path = map.googleMap.getPolylines().get(0).getPoints();
        // The path runs from the source to the new destination; ll() prints 35.80 as 35.8.
        assertEquals("35.71,51.41 35.8,51.5", ll(path.get(0)) + " " + ll(path.get(1)));
        assertEquals(2, map.googleMap.getMarkers().size());
        // Accepting the edit restarts at Splash, which reloads the trip, so Home forwards to a
        // trip screen showing the new destination.
        click(edit.findViewById(R.id.acceptEditBtn));
        open(SplashActivity.class, next(SplashActivity.class, false));
        open(HomeActivity.class, next(HomeActivity.class, false));
        InTransitActivity in = open(InTransitActivity.class, next(InTransitActivity.class, false));
        assertEquals("Niavaran", text(in, R.id.dstTxt));
        assertEquals("35.80,51.50", trip(id).getString("dst"));
    }

    // ---- finish and rate

    @Test
    public void finishMovesTheCreditThenTheRatingReturnsHome() throws Exception {
        String tel = "09120006013";
        // Paid by credit with a price of 50000: 50000 less 15% (7500) gives the driver 42500.
        InTransitActivity in = inTrip(tel, true, false, "payment_mode", "1", "price", "50000", "p_price", "50000");
        int id = Driver.TTransitInfo.id;
        click(in.findViewById(R.id.finishTransitBtn));
        click(dialog().findViewById(R.id.verifyFinishBtn));
        Intent rate = next(RatePassengerActivity.class, false);
        // paid by credit: the price less the 15% commission comes to the driver
        assertEquals(0, rate.getIntExtra("before_credit", -1));
        assertEquals(42500, rate.getIntExtra("after_credit", -1));
        JSONObject d = (JSONObject) store.call("/admin/driver", "tel", tel);
        assertEquals(42500, d.getInt("credit"));
        // The turnover report lists the share as a string.
        assertEquals("42500", ((JSONArray) api(tel, "/get/turnOver")).getJSONObject(0).getString("driver_share"));
        RatePassengerActivity rating = open(RatePassengerActivity.class, rate);
        assertEquals("Ali", text(rating, R.id.passengerNameTxt));
        click(rating.findViewById(R.id.reason_2));
        ArrayList<View> send = new ArrayList<>();
        // The send button is found by its text, since the lookup goes through the rating screen's
        // whole view tree.
        rating.getWindow().getDecorView().findViewsWithText(send, rating.getString(R.string.insert_rate_str), View.FIND_VIEWS_WITH_TEXT);
        click(send.get(0));
        // Rating returns to Home; waiting for that start makes sure the rating was sent before the
        // trip is read.
        next(HomeActivity.class, false);
        // The second reason is expected to store a rate of 4, with its text as the comment.
        assertEquals(4, trip(id).getInt("passenger_rate"));
        assertEquals(in.getString(R.string.reason_2), trip(id).getString("rate_comment"));
    }

    // ---- FCM, tokens, an expired session

    @Test
    public void fcmOfferReachesNewRequest() throws Exception {
        String tel = "09120006014";
        signedInDriver(tel);
        // No screen is open: the offer reaches Home through FCM and the job alone.
        int id = offer(tel);
        fcm(tel);
        runJob();
        JSONArray shown = new JSONArray(next(HomeActivity.class, false).getStringExtra("newTransitObjectInfo"));
        assertEquals(id, shown.getJSONObject(0).getInt("id"));
    }

    @Test
    public void fcmNoticesOpenTheirScreens() throws Exception {
        String tel = "09120006015";
        signedInDriver(tel);
        // type 0: a notice whose tap opens the named screen
        store.call("/admin/notice", "tel", tel, "body", "Road works on Azadi");
        fcm(tel);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted rather than opened, and its tap opens MessagesListActivity.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals(MessagesListActivity.class.getName(), tapOpens(shadowOf(nm).getAllNotifications().get(0)));
        // type 1: the named screen at once
        store.call("/admin/push", "tel", tel, "type", "1", "activityName", "MessagesList");
        fcm(tel);
        // Type 1 starts the named screen at once, without a notification.
        next(MessagesListActivity.class, false);
        // type 4: the no-updating screen with the text
        store.call("/admin/push", "tel", tel, "type", "4", "body", "Your internet is off");
        fcm(tel);
        // Type 4 opens the no-updating screen showing the push body.
        NoUpdatingInternetErrorActivity error = open(NoUpdatingInternetErrorActivity.class, next(NoUpdatingInternetErrorActivity.class, false));
        assertEquals("Your internet is off", text(error, R.id.msgTxt));
    }

    /** A push without a type, or with a word for one, is dropped; so is a job without a type. */
    @Test
    public void pushesWithoutANumericTypeAreDropped() {
        // A null type and a word for a type; neither reads as a number.
        for (String type : new String[]{null, "notice"}) {
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.type", type), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nothing started means the receiver dropped both pushes before scheduling any job.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aJobWithoutATypeFinishesAtOnce() {
        Bundle extras = new Bundle();
        extras.putString("gcm.notification.body", "hello");
        // Scheduled through the dispatcher as the app does, with a body but no type.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
        dispatcher.schedule(dispatcher.newJobBuilder().setService(FCMJobService.class).setTag("job").setExtras(extras).build());
        FCMJobService job = Robolectric.buildService(FCMJobService.class, next(FCMJobService.class, true)).create().startCommand(0, 1).get();
        // With no type, the job stops itself as soon as it starts.
        assertTrue(shadowOf(job).isStoppedBySelf());
    }

    /** A notice (type 0) and a chat line (type 5) that come without notify_id are still shown. */
    @Test
    public void pushesWithoutAnIdAreShown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each entry is {type, body, message}; the chat line's message is itself a JSON string.
        for (String[] p : new String[][]{{"0", "Road works on Azadi", ""}, {"5", "", "{\"msg\":\"I am at the gate\",\"is_booking\":0}"}}) {
            Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
            // The other keys are present but empty, so only notify_id is missing.
            for (String k : new String[]{"url", "image", "icon", "title", "activityName"}) i.putExtra("gcm.notification." + k, "");
            app.sendOrderedBroadcast(i.putExtra("gcm.notification.type", p[0]).putExtra("gcm.notification.body", p[1]).putExtra("gcm.notification.message", p[2]), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
    }

    @Test
    public void twoNoticesBackToBackKeepTheirOwnTexts() throws Exception {
        String tel = "09120006018";
        signedInDriver(tel);
        // the replacement answers the first notice's icon request only after both notices have arrived
        synchronized (store) {
            // The first notice has an icon to fetch. Holding the store's lock keeps that fetch
            // unanswered until the second notice has also arrived.
            store.call("/admin/push", "tel", tel, "notify_id", "71", "body", "Road works on Azadi", "icon", "http://service.example/icon.png");
            fcm(tel);
            store.call("/admin/push", "tel", tel, "notify_id", "72", "body", "New tariff from Monday");
            fcm(tel);
        }
        for (String[] n : new String[][]{{"71", "Road works on Azadi"}, {"72", "New tariff from Monday"}}) {
            // Applies each notification's RemoteViews into a FrameLayout to read the title it
            // shows.
            View shown = notification(Integer.parseInt(n[0])).contentView.apply(app, new FrameLayout(app));
            assertEquals(n[1], ((TextView) shown.findViewById(R.id.titleTxt)).getText().toString());
        }
    }

    @Test
    public void aNewTokenIsStoredAndSentByTheReLogin() throws Exception {
        String tel = "09120006016";
        signedInDriver(tel);
        // onNewToken saves the token, and the job run next performs the re-login that sends it.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("tok-6");
        assertEquals("tok-6", SharedPreferencesManager.read("TOKEN", ""));
        runJob();
        // The re-login happens off the test thread, so the test waits for the store's record.
        waitFor(() -> "tok-6".equals(((JSONObject) store.call("/admin/driver", "tel", tel)).getString("token")));
        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        // The instance id token at this moment, which onTokenRefresh saved.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, SharedPreferencesManager.read("TOKEN", ""));
        runJob();
        waitFor(() -> token.equals(((JSONObject) store.call("/admin/driver", "tel", tel)).getString("token")));
    }

    @Test
    public void aPushAfterTheSessionEndedOpensLogin() throws Exception {
        String tel = "09120006017";
        signedInDriver(tel);
        offer(tel);
        // The pass changes on the store, so the saved password no longer logs in.
        store.call("/admin/driver", "tel", tel, "pass", "changed-elsewhere");
        fcm(tel);
        runJob();
        // The job's failed login opens Login and clears the saved username.
        next(Login.class, false);
        assertEquals("", SharedPreferencesManager.read("USERNAME", ""));
    }
}
