/*
 * Drives the favourite place screen, its search screen and its insert dialog against the local
 * test server, whose store holds the saved favourites. open waits for the map, button finds a
 * button by its position in the layout, and insert fills and sends the dialog. Tests cover a place
 * found by search, saved and listed again, the lifetime of the screen's location listeners, and
 * replies that are missing or carry no results. Tests that take the server down always start a new
 * one in finally and replace the store field, so later tests see a live server and its store.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A favourite destination, found by search and saved. */
public class FavouritePlaceTest extends AppTestBase {

    /** The place screen Form1 opens while on duty, once its map is ready. */
    static ChooseFavoritePlaceActivity open(GoogleMap[] map) {
        // setup runs the activity through create, start, resume and visible.
        ChooseFavoritePlaceActivity c = Robolectric.buildActivity(ChooseFavoritePlaceActivity.class).setup().get();
        ((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return c;
    }

    /** The screen's row of buttons: 0 add the place at the map centre, 1 search. */
    static View button(Activity a, int i) {
        // The third child of parentContent is the button row, so reordering that layout breaks
        // every test that uses this helper.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.parentContent)).getChildAt(2)).getChildAt(i);
    }

    /** Fills and sends InsertPlaceCustomDialog; waits until the screen closes itself. */
    static void insert(ChooseFavoritePlaceActivity c, String title) {
        // Button 0 opens the insert dialog for the place at the map centre.
        button(c, 0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.placeTitleEt)).setText(title);
        ((Spinner) d.findViewById(R.id.timeSp)).setSelection(2);
        d.findViewById(R.id.insertBtn).performClick();
        // The screen finishes only after a successful insert, so this wait also means the server
        // has stored the place.
        waitFor(c::isFinishing);
    }

    JSONObject favourite(String tel) {
        // Returns the first favourite whose tel matches, or null; optString turns a missing tel
        // into empty text, which never matches.
        for (JSONObject o : store.favourites) if (tel.equals(o.optString("tel"))) return o;
        return null;
    }

    @Test
    public void placeFoundBySearchIsSavedAndListedNextTime() throws Exception {
        String tel = "09127000011";
        signedInDriver(tel);
        SharedPreferencesManager.writePlace("[]"); // none saved on this device yet
        // Adds a searchable place on the server so the search for "milad" has exactly one hit.
        store.call("/admin/place", "title", "Milad Tower", "location", "35.7448,51.3753");
        GoogleMap[] map = new GoogleMap[1];
        ChooseFavoritePlaceActivity c = open(map);

        button(c, 1).performClick();
        ShadowActivity.IntentForResult search = shadowOf(c).getNextStartedActivityForResult();
        // The search screen receives the current map centre as "lat,lng" text.
        assertEquals("35.685657,51.421047", search.intent.getStringExtra("mapCenter"));
        SearchAddressActivity s = Robolectric.buildActivity(SearchAddressActivity.class, search.intent).setup().get();
        ((EditText) s.findViewById(R.id.searchEt)).setText("milad");
        RecyclerView rv = s.findViewById(R.id.searchRV);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // No real window lays out the list, so it is measured and laid out by hand; without this,
        // getChildAt(0) has no row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertEquals("Milad Tower", ((TextView) rv.getChildAt(0).findViewById(R.id.txt1)).getText().toString());
        rv.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // The chosen row returns the place's position as the latLng extra.
        assertEquals("35.7448,51.3753", shadowOf(s).getResultIntent().getStringExtra("latLng"));

        // Hands the search result back to the place screen, which moves the camera; the latitude
        // is then compared within 1e-9.
        shadowOf(c).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals(35.7448, map[0].getCameraPosition().target.latitude, 1e-9);
        insert(c, "Home");
        JSONObject f = favourite(tel);
        assertEquals("35.7448,51.3753", f.getString("location"));
        assertEquals("Home", f.getString("title"));
        assertEquals(1, f.getInt("auto_accept"));
        // 39 × 60000 = 2,340,000 ms, so the saved expiry must lie more than 39 minutes in the
        // future.
        assertTrue(f.getLong("expires_ms") - System.currentTimeMillis() > 39 * 60000L);

        ChooseFavoritePlaceActivity again = open(new GoogleMap[1]);
        // A second screen reads the places stored on the device, so its list is now visible with
        // the one saved place.
        assertEquals(View.VISIBLE, again.findViewById(R.id.placesView).getVisibility());
        RecyclerView places = again.findViewById(R.id.placeRV);
        places.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        places.layout(0, 0, 1080, 300);
        assertEquals(1, places.getAdapter().getItemCount());
        assertEquals("Home", ((TextView) places.getChildAt(0).findViewById(R.id.placeTitleTxt)).getText().toString());
    }

    static List<LocationListener> locationListeners() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    /** The place dialog opened before any fix, then the screen left: its location updates end with it. */
    @Test
    public void leavingBeforeAFixEndsTheLocationUpdates() {
        // Opening the insert dialog before any location arrives registers exactly one listener.
        ActivityController<ChooseFavoritePlaceActivity> c = Robolectric.buildActivity(ChooseFavoritePlaceActivity.class).setup();
        button(c.get(), 0).performClick();
        assertEquals(1, locationListeners().size());
        // Taking the screen through pause, stop and destroy must remove the listener.
        c.pause().stop().destroy();
        assertTrue(locationListeners().isEmpty());
    }

    /** A fix that comes before the map is ready (it crashed the screen); the next one centres the map. */
    @Test
    public void fixBeforeTheMapIsReady() {
        // Only created, so the map fragment has not delivered its map when the first location
        // arrives.
        ActivityController<ChooseFavoritePlaceActivity> c = Robolectric.buildActivity(ChooseFavoritePlaceActivity.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.75);
        fix.setLongitude(51.40);
        // This location arrives while no map exists yet; the test only needs the screen to survive
        // it.
        locationListeners().get(0).onLocationChanged(fix);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        c.start().resume().visible();
        waitFor(() -> map[0] != null);
        // Once the map is ready, the next location moves the camera to its latitude.
        locationListeners().get(0).onLocationChanged(fix);
        assertEquals(35.75, map[0].getCameraPosition().target.latitude, 1e-9);
    }

    /** The texts of the snackbars shown on this dialog. */
    static List<String> snackbars(Dialog d) {
        List<TextView> all = new ArrayList<>();
        // AccountTest.collect gathers every TextView under the dialog's decor view.
        AccountTest.collect(d.getWindow().getDecorView(), TextView.class, all);
        List<String> shown = new ArrayList<>();
        // isShown also needs every parent to be visible, so dismissed snackbars drop out and only
        // those on screen are kept.
        for (TextView t : all) if (t.getId() == R.id.snackbar_text && t.isShown()) shown.add(t.getText().toString());
        return shown;
    }

    @Test
    public void afterNoResponseTheNextTapStillGetsItsMessage() throws Exception {
        signedInDriver("09127000013");
        ChooseFavoritePlaceActivity c = open(new GoogleMap[1]);
        button(c, 0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.timeSp)).setSelection(2);
        // Starts a server on port 80 and stops it at once, so nothing answers until finally starts
        // another.
        Backend.start(80).stop();
        try {
            d.findViewById(R.id.insertBtn).performClick();
            // With no reply at all, the dialog shows the check_internet_access message.
            waitFor(() -> snackbars(d).contains(c.getString(R.string.check_internet_access)));
        } finally {
            store = Backend.start(80).store;
        }
        // insert again, not retry, without a time this once
        ((Spinner) d.findViewById(R.id.timeSp)).setSelection(0);
        d.findViewById(R.id.insertBtn).performClick();
        // With the server back but no time chosen, the next tap must still show its own message,
        // not stay on the old one.
        waitFor(() -> snackbars(d).contains(c.getString(R.string.enter_favorite_time)));
    }

    @Test
    public void aSearchReplyWithoutResultsTakesAwayTheShownRows() throws Exception {
        store.call("/admin/place", "title", "Tochal Hotel", "location", "35.8,51.4");
        // The search screen gets mapCenter directly, without going through the place screen.
        SearchAddressActivity s = Robolectric.buildActivity(SearchAddressActivity.class, new Intent().putExtra("mapCenter", "35.7,51.4")).setup().get();
        RecyclerView rv = s.findViewById(R.id.searchRV);
        ((EditText) s.findViewById(R.id.searchEt)).setText("tochal");
        waitFor(() -> rv.getChildCount() == 1);
        Backend.start(80).stop();
        // serve answers every request on port 80 with status "error" and no results.
        HttpServer failing = serve(80, "application/json", "{\"status\":\"error\"}".getBytes("UTF-8"));
        try {
            ((EditText) s.findViewById(R.id.searchEt)).setText("tochal h");
            // The adapter empties on the error reply; the next wait also checks that the rows
            // already laid out are gone.
            waitFor(() -> rv.getAdapter().getItemCount() == 0);
            waitFor(() -> rv.getChildCount() == 0);
        } finally {
            failing.stop(0);
            store = Backend.start(80).store;
        }
    }

    @Test
    public void placeWithoutTitleIsSentButNotListed() throws Exception {
        String tel = "09127000012";
        signedInDriver(tel);
        SharedPreferencesManager.writePlace("[]");
        // A title of only spaces.
        insert(open(new GoogleMap[1]), "  ");
        // The server stores the title trimmed to empty text.
        assertEquals("", favourite(tel).getString("title"));
        // The device's place list stays "[]" because a place without a title is not added to it.
        assertEquals("[]", SharedPreferencesManager.getPlaces());
        assertEquals(View.GONE, open(new GoogleMap[1]).findViewById(R.id.placesView).getVisibility());
    }
}
