/*
 * Tests the driver's bookings screens against the Store. Each test creates a signed-in driver and
 * passenger bookings, opens ReservesListActivity, MapReservesActivity or a chat dialog, and taps
 * views. It then checks both what the screen shows and the booking and trip records the Store
 * holds. booking and stored seed and read records through Store.call. myBookings, row, text and
 * yes handle the list screen and its confirmations, and mine picks one fixed marker off a map.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.adapter.MessagesAdapter;
import com.obnolix.driver.custom.ReserveDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My bookings and bookings around me. */
public class BookingsTest extends AppTestBase {

    /** A passenger's booking on the replacement; accepted by the driver when tel is given. */
    String booking(String tel, String src, String passenger) throws Exception {
        // Store.call takes string arguments, so the numeric id comes back as a string. The
        // passenger phone, destination and start time are the same for every booking; only src and
        // the name vary.
        String id = "" + ((JSONObject) store.call("/passenger/booking", "passenger_tel", "09351112233", "passenger_name", passenger,
                "src", src, "dst", "35.78,51.42", "src_title", "Vanak", "dst_title", "Tajrish", "start_time", "2030-01-02 08:30:00")).getInt("id");
        // Accepting through the driver API, with the credentials signedInDriver used, makes the
        // booking this driver's. With a null tel it stays open and only shows on the bookings map.
        if (tel != null) store.call("/api/driver/bookings/accept", "tel", tel, "password", "pw-" + tel, "booking_id", id);
        return id;
    }

    JSONObject stored(String bookingId) {
        // is_booking "1" makes the admin route return the booking record rather than a trip; tests
        // read its status, driver and trip fields.
        return (JSONObject) store.call("/admin/trip", "id", bookingId, "is_booking", "1");
    }

    /** My bookings, as the drawer, Form1 and InTransit open it (no extras), once its list has come. */
    static ReservesListActivity myBookings() {
        ReservesListActivity a = Robolectric.buildActivity(ReservesListActivity.class).setup().get();
        // A GONE spinner marks the end of the first load whether or not it returned rows, so tests
        // with no bookings can use the same helper.
        waitFor(() -> a.loadingSpinner.getVisibility() == View.GONE);
        return a;
    }

    static View row(ReservesListActivity a, int i) {
        RecyclerView rv = a.recyclerView;
        // A RecyclerView creates children only during layout, so it is measured and laid out at
        // 1080 by 8000 pixels first. That height leaves room for every booking a test makes, so
        // child i is adapter position i while the list is not scrolled.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.getChildAt(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void yes() {
        // Must be called right after the tap that opened the confirmation, since it takes whatever
        // dialog was shown last.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
    }

    @Test
    public void cancellingABookingEmptiesTheList() throws Exception {
        String tel = "09127000001";
        signedInDriver(tel);
        String id = booking(tel, "35.70,51.40", "Reza");
        ReservesListActivity a = myBookings();
        assertEquals("Reza", text(row(a, 0), R.id.passengerNameTxt));
        // While rows exist the empty view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.emptyView.getVisibility());

        row(a, 0).findViewById(R.id.cancelReserveBtn).performClick();
        yes();
        // The cancel request is answered on another thread, so the row only leaves the adapter
        // once waitFor has let its reply run on the main looper.
        waitFor(() -> a.reserveListAdapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
        assertEquals(0, stored(id).getInt("status"));
    }

    @Test
    public void startingABookingOpensTheTripBeforeBoarding() throws Exception {
        String tel = "09127000002";
        signedInDriver(tel);
        String id = booking(tel, "35.70,51.40", "Reza");
        // TTransitInfo is static, so an earlier test's trip could still be in it. Resetting it
        // makes the id check below show that starting this booking filled it.
        Driver.TTransitInfo.resetTTransitInfo();
        ReservesListActivity a = myBookings();
        row(a, 0).findViewById(R.id.startTransitBtn).performClick();
        yes();
        Intent next = nextActivity();
        assertEquals(InTransitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The booking's trip field links to the trip its start created. Status 1 with this driver
        // is the state the screen below shows before boarding.
        JSONObject trip = (JSONObject) store.call("/admin/trip", "id", stored(id).getString("trip"));
        assertEquals(tel, trip.getString("driver"));
        assertEquals(1, trip.getInt("status"));
        assertEquals(trip.getInt("id"), Driver.TTransitInfo.id);

        InTransitActivity t = Robolectric.buildActivity(InTransitActivity.class, next).setup().get();
        // its map's second pass, 2 s on, must not fall into a later test that has no trip
        TripTest.settle(t);
        // Two buttons shown and the finish button hidden is how the screen looks while the
        // passenger has not boarded.
        assertEquals(View.VISIBLE, t.findViewById(R.id.twoBtnsLayout).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.finishTransitBtn).getVisibility());
    }

    @Test
    public void bookingChatShowsThePassengerAndSends() throws Exception {
        String tel = "09127000003";
        signedInDriver(tel);
        String id = booking(tel, "35.70,51.40", "Reza");
        // Sent before the list opens, so the chat dialog's first load holds exactly this message.
        store.call("/passenger/chat", "trip_id", id, "is_booking", "1", "msg", "I have two bags");
        ReservesListActivity a = myBookings();
        row(a, 0).findViewById(R.id.msgPassenger).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.message_listview);
        // The adapter is set only once the chat history has loaded.
        waitFor(() -> lv.getAdapter() != null);
        assertEquals("I have two bags", ((MessagesAdapter) lv.getAdapter()).getItem(0).getBody());

        ((EditText) d.findViewById(R.id.msgEt)).setText("On my way");
        d.findViewById(R.id.sendMessageBtn).performClick();
        // Two items means the driver's sent message joined the loaded one.
        waitFor(() -> lv.getAdapter().getCount() == 2);
        JSONArray chat = (JSONArray) store.call("/api/driver/chat/get", "tel", tel, "password", "pw-" + tel, "trip_id", id, "is_booking", "1");
        assertEquals("On my way", chat.getJSONObject(1).getString("msg"));
        // Index 1 is the driver's message, since the history lists messages in sending order.
        // sender_passenger_is 0 marks the driver as sender.
        assertEquals(0, chat.getJSONObject(1).getInt("sender_passenger_is"));
    }

    @Test
    public void bookingChatOpenedAgainStartsNoNewThreads() throws Exception {
        String tel = "09127000007";
        signedInDriver(tel);
        booking(tel, "35.70,51.40", "Reza");
        row(myBookings(), 0).findViewById(R.id.msgPassenger).performClick();
        ListView first = ShadowDialog.getLatestDialog().findViewById(R.id.message_listview);
        waitFor(() -> first.getAdapter() != null);
        // Counted once the first chat is up. Opening both again must add no NetworkDispatcher
        // threads, and each new request queue would add four.
        long threads = volleyThreads();
        // the bookings screen and its chat opened again build new adapters on the same queues
        row(myBookings(), 0).findViewById(R.id.msgPassenger).performClick();
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.message_listview);
        waitFor(() -> again.getAdapter() != null);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void bookingMessagePushReachesItsRow() throws Exception {
        String tel = "09127000004";
        signedInDriver(tel);
        booking(tel, "35.70,51.40", "Reza");
        String second = booking(tel, "35.71,51.41", "Mina");
        ReservesListActivity a = myBookings();
        // Sent after the list has loaded, so a count on the row can only come from the push, not
        // from the list reply.
        store.call("/passenger/chat", "trip_id", second, "is_booking", "1", "msg", "I am at the gate");
        // The Store records the push bodies it sends for each driver; the last one is this
        // message's delivery.
        JSONArray pushes = (JSONArray) store.call("/admin/pushes", "tel", tel);
        // what RObnolixService's consumer hands on for the delivery on the driver's queue
        Robolectric.buildService(RObnolixService.class).create().get()
                .handleIncomingMessage(pushes.getJSONObject(pushes.length() - 1).getJSONObject("body").toString());
        // Row 1 is the second booking made, the one the message was sent to; row 0 must stay
        // without a count.
        waitFor(() -> row(a, 1).findViewById(R.id.msgCountTxt).getVisibility() == View.VISIBLE);
        assertEquals("1", text(row(a, 1), R.id.msgCountTxt));
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.msgCountTxt).getVisibility());
        // Handling the push also opens that booking's chat, whose first item is the new message.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.message_listview);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals("I am at the gate", ((MessagesAdapter) lv.getAdapter()).getItem(0).getBody());
    }

    @Test
    public void mapButtonShowsTheBookingAfterItsChatWasOpened() throws Exception {
        String tel = "09127000005";
        signedInDriver(tel);
        booking(tel, "35.70,51.40", "Reza");
        ReservesListActivity a = myBookings();
        row(a, 0).findViewById(R.id.msgPassenger).performClick();
        // The chat is opened and dismissed first, so the map tap runs on a row whose chat was
        // used.
        ShadowDialog.getLatestDialog().dismiss();
        row(a, 0).findViewById(R.id.mapBtn).performClick();
        Intent sent = nextActivity();
        // Android parcels the intent on its way to the new screen
        Parcel p = Parcel.obtain();
        sent.writeToParcel(p, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of what was
        // just written.
        p.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(p);
        assertEquals(MapActivity.class.getName(), delivered.getComponent().getClassName());

        MapActivity m = Robolectric.buildActivity(MapActivity.class, delivered).setup().get();
        waitFor(() -> m.googleMap != null);
        // Two markers: the booking's source at latitude 35.70 first, then the fixed destination at
        // 35.78.
        assertEquals(2, m.googleMap.getMarkers().size());
        assertEquals(35.70, m.googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(35.78, m.googleMap.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void bookingAcceptedOnTheMapJoinsMyBookings() throws Exception {
        String tel = "09127000006";
        signedInDriver(tel);
        // Not accepted, so the booking belongs to no driver and My bookings opens empty.
        String id = booking(null, "35.69,51.43", "Neda");
        ReservesListActivity a = myBookings();
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
        ((ViewGroup) a.recyclerView.getParent()).getChildAt(0).performClick(); // the map button
        // Started for a result, which is how the list hears back when the map closes.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MapReservesActivity.class.getName(), next.intent.getComponent().getClassName());

        ActivityController<MapReservesActivity> map = Robolectric.buildActivity(MapReservesActivity.class, next.intent).setup();
        MapReservesActivity m = map.get();
        // Waits for the map to be ready and for its first bookings reply to place this marker.
        waitFor(() -> mine(m.googleMap) != null);
        m.googleMap.clickMarker(mine(m.googleMap));
        ReserveDialog rd = (ReserveDialog) ShadowDialog.getLatestDialog();
        assertEquals("Neda", ((TextView) rd.findViewById(R.id.passengerNameTxt)).getText().toString());
        rd.findViewById(R.id.acceptBtn).performClick();
        yes();
        // After the confirmation, the dialog closes and the marker leaves the map because the
        // booking is no longer open.
        waitFor(() -> !rd.isShowing() && mine(m.googleMap) == null);
        assertEquals(tel, stored(id).getString("driver"));
        assertEquals(1, stored(id).getInt("status"));

        m.onBackPressed();
        // Back sets RESULT_OK; receiveResult below hands that code to the list.
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // no fix came while the map was open: its location updates end with it
        map.pause().stop().destroy();
        assertTrue(shadowOf((LocationManager) m.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // Robolectric does not route a result back by itself; receiveResult delivers it to the
        // list with the intent the list started.
        shadowOf(a).receiveResult(next.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        waitFor(() -> a.reserveListAdapter.getItemCount() == 1);
        assertEquals("Neda", text(row(a, 0), R.id.passengerNameTxt));
        assertEquals(View.INVISIBLE, a.emptyView.getVisibility());
    }

    /** A reply that fails to parse (a booking without its in_order) takes the markers of the last one away. */
    @Test
    public void unreadableBookingsReplyLeavesNoStaleMarker() throws Exception {
        signedInDriver("09127000007");
        String id = booking(null, "35.69,51.43", "Neda");
        MapReservesActivity m = Robolectric.buildActivity(MapReservesActivity.class).setup().get();
        waitFor(() -> mine(m.googleMap) != null);
        // Emptied only after the marker is shown, so the next bookings reply is the one that fails
        // to parse.
        stored(id).put("in_order", "");
        // Moving the camera makes the screen ask for bookings again.
        m.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.69, 51.43)));
        // The server error toast shows that the failing reply was handled.
        waitFor(() -> m.getString(R.string.server_error_responding).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(mine(m.googleMap));
    }

    /** The marker of the booking at 35.69,51.43, if the map shows it. */
    static Marker mine(GoogleMap map) {
        // A null map, not ready yet, gives null just like a missing marker. Positions are compared
        // with ==, so only exactly these coordinates match.
        if (map != null)
            for (Marker k : map.getMarkers())
                if (k.getPosition().latitude == 35.69 && k.getPosition().longitude == 51.43) return k;
        return null;
    }
}
