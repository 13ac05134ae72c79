/*
 * Shows a map around the driver, fetches nearby reservations from the server for the point where
 * the camera settles, and draws one marker per reservation; tapping a marker opens a dialog for
 * that entry. onCreate requests the map asynchronously, and onMapReady does the rest of the setup:
 * tile source, listeners, style, a fallback camera position, and the fused-location chain
 * (callback, request, settings request) that must be built before startLocationUpdates runs. Each
 * camera change records the centre in mapCenter, camera idle sends it to the server, and
 * getHttpResponse rebuilds reserveMarkersArray and redraws the markers. Marker tags are positions
 * in reserveMarkersArray, so the list and markerList are replaced together.
 */
package com.obnolix.driver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.ReserveObject;
import com.obnolix.driver.custom.ReserveDialog;
import com.obnolix.driver.custom.YesNoDialog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MapReservesActivity extends AppCompatActivity implements ReserveDialog.RefreshReserveMarkers,
        HttpHandler.HttpResponseInterface, GoogleMap.OnMarkerClickListener,  OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraChangeListener{

    /**
     * Reservations from the latest server response; a marker's tag is its index here, so this list
     * must stay aligned with the markers drawn from it.
     */
    ArrayList<ReserveObject> reserveMarkersArray;
    /**
     * Markers currently on the map, kept so removeAllMarkers can take them off before a redraw.
     */
    List<Marker> markerList = new ArrayList<Marker>();
    SupportMapFragment mapFragment;
    /**
     * Null until onMapReady assigns it; onRequestPermissionsResult checks for that.
     */
    GoogleMap googleMap;
    /**
     * Map centre as "lat,lng" text, written on each camera change and sent as the location form
     * field when the camera goes idle; empty until the first change.
     */
    String mapCenter = "";
    HttpHandler httpHandler;
    /**
     * Chooses between the night and day raw style resources in changeMapStyle; flipped by the
     * style toggle.
     */
    Boolean isNight = false;
    /**
     * Mirrors the traffic layer state, because showTraffic flips the layer from this flag instead
     * of reading it back from the map.
     */
    Boolean isTrafficEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        // Runs before setContentView, so whatever it changes is in place when the layout inflates.
        obnolixApplication.changeLanguage(this);

        setContentView(R.layout.map_activity);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        // This activity is passed as the response interface, so results arrive in getHttpResponse
        // and getNullHttpResponse.
        httpHandler = new HttpHandler(this,this);
        reserveMarkersArray = new ArrayList<ReserveObject>();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Setup continues in onMapReady once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        int activeMapIndex = SharedPreferencesManager.readActiveMapIndex();
        // Index 2 swaps the base map for tiles built from ConstantsURL.TILE_MAP_URL_FORMAT; any
        // other index keeps the default map type.
        if (activeMapIndex == 2){
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            // Tiles are 256x256; each request fills the %x%, %y% and %z% placeholders with the
            // tile column, row and zoom, so x=5, y=3, z=10 puts 5, 3 and 10 into those spots.
            UrlTileProvider urlTileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    String retUrl = ConstantsURL.TILE_MAP_URL_FORMAT;
                    retUrl = retUrl.replaceAll("%x%",  "" + x);
                    retUrl = retUrl.replaceAll("%y%", "" + y);
                    retUrl = retUrl.replaceAll("%z%", "" + z);
                    try {
                        return new URL(retUrl);
                    } catch (MalformedURLException e) {
                        // A format that does not build a valid URL surfaces as an AssertionError
                        // instead of a missing tile.
                        throw new AssertionError(e);
                    }
                }
            };

            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(urlTileProvider));
        }

        // The parameter shadows the field, so it is stored here before the listeners and
        // changeMapStyle, which reads the field, use it.
        this.googleMap = googleMap;
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.setOnMarkerClickListener(this);
        // With rotation and tilt off, the camera stays north-up and flat.
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);

        // The my-location dot is enabled here only when fine location is already granted;
        // otherwise onRequestPermissionsResult turns it on later.
        if (checkPermissions())
            this.googleMap.setMyLocationEnabled(true);

        changeMapStyle();
        // The built-in button is hidden; showMyLocation does the recentring through the fused
        // client instead.
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Final copy so the timer's runnable can reach the map.
        final GoogleMap finalGoogleMap  = googleMap;
        Timer timer = new Timer();
        // Created on the main thread in onMapReady, so posting to it moves the camera calls off
        // the Timer's own thread.
        final Handler TimehandlerMap = new Handler();

        // After two seconds without a location fix, show the default position once
        TimerTask timerTaskMap = new TimerTask() {
            @Override
            public void run() {
                TimehandlerMap.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mCurrentLocation == null){
                            LatLng sdm = new LatLng(35.685657, 51.421047);
                            finalGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(sdm));
                            finalGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
                        }

                        // Cancelling after the first run makes the repeating schedule below fire
                        // only once.
                        if (timer != null)
                            timer.cancel();
                    }
                });
            }
        };
        timer.schedule(timerTaskMap, 2000, 2000);

        // Centres on the same fixed default position at zoom 15 right away when no fix is known
        // yet.
        if (mCurrentLocation == null){
            LatLng sdm = new LatLng(35.685657, 51.421047);
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(sdm));
            this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
        }

        // These builders must run before startLocationUpdates, which uses the callback, request
        // and settings request they store.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        // With permission, updates start now; otherwise onRequestPermissionsResult starts them
        // once the permission is granted.
        if (checkPermissions()) {
            startLocationUpdates();
        }
        else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    /**
     * Uses the system display density: dp times densityDpi/160, rounded, so at 480 dpi 96 dp gives
     * 96 × 3 = 288 px.
     */
    int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160.0f);
        return Math.round(px);
    }

    public Bitmap resizeMapIcons(String iconName,int width, int height){
        // Looks the drawable up by name at runtime and scales it to width × height without
        // filtering.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(),getResources().getIdentifier(iconName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    public void showTraffic(View v) {
        // Flips the layer and then the flag, so each tap toggles between the two states.
        googleMap.setTrafficEnabled(!isTrafficEnabled);
        isTrafficEnabled = !isTrafficEnabled;

    }

    public void showMyLocation(View v) {
        if (checkPermissions()) {
            // Clearing the fix makes updateLocationUI wait for a fresh location; since updates
            // stopped after the last fix, starting them again recentres the camera once more.
            mCurrentLocation = null;
            startLocationUpdates();
        }
        else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    public void changeMapStyle(View v){
        isNight = !isNight;
        changeMapStyle();
    }

    /**
     * Applies the day or night style from raw resources according to isNight; called from
     * onMapReady and after each toggle.
     */
    void changeMapStyle(){
        if (isNight){
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this,R.raw.night);
            googleMap.setMapStyle(mapStyleOptions);
        }else{
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this,R.raw.daystyle);
            googleMap.setMapStyle(mapStyleOptions);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * Request code for the settings resolution dialog started in startLocationUpdates.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Updates are asked for every 10 s and accepted as often as every 5 s.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Latest fix from the callback; null means none yet or cleared by showMyLocation, which both
     * the fallback timer and updateLocationUI test.
     */
    private Location mCurrentLocation;


    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the most recent location in the batch is kept.
                mCurrentLocation = locationResult.getLastLocation();
                updateLocationUI();
            }
        };
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings check is built from the same request, so it tests for high-accuracy
        // location.
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private void startLocationUpdates() {
        // Checks device location settings first and registers for updates only on success; both
        // listeners are scoped to this activity.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i("tag", "All location settings are satisfied.");

                // Callbacks are delivered on the looper of the calling thread, which is the main
                // thread because the success listener runs there.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                // Recentres at once if a fix is already held; otherwise the callback does it when
                // one arrives.
                updateLocationUI();
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The failure is cast to ApiException to read its status code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // A resolvable failure shows the system dialog, whose result comes back under
                    // REQUEST_CHECK_SETTINGS.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("tag", "Location settings are not satisfied. Attempting to upgrade location settings ");
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(MapReservesActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i("tag", "PendingIntent unable to execute request.");
                        }
                        break;
                    // When settings can't be changed from here, the driver is only told by a
                    // toast.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                        Toast.makeText(MapReservesActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }

                // Even after a failure, a fix already held still moves the camera.
                updateLocationUI();
            }
        });
    }

    private void updateLocationUI() {

        // Recentres on the fix at zoom 15, then stops updates, so each start yields a single
        // camera move.
        if (mCurrentLocation != null) {

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).zoom(15).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            stopLocationUpdates();
        }
    }

    private void stopLocationUpdates() {
        // Removal completes asynchronously; the completion listener does nothing.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Only ACCESS_FINE_LOCATION is checked; coarse location alone counts as not granted.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(MapReservesActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(MapReservesActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // grantResults can be empty if the request is interrupted. A value of 0 equals
            // PERMISSION_GRANTED. Granting enables the my-location layer and starts location
            // updates.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }
                    startLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Uses Java's default double text, so latitude 12.5 and longitude 40.25 become
        // "12.5,40.25".
        mapCenter = String.valueOf(cameraPosition.target.latitude) + "," + String.valueOf(cameraPosition.target.longitude);

    }

    @Override
    public void onCameraIdle() {
        // Fires once the camera settles after a move, so each pan or zoom sends one request for
        // the latest centre.
        getReservesList(mapCenter);
    }

    void getReservesList( String centerMap) {

        // Only null skips the request; any other string, empty included, is sent.
        if (centerMap != null) {

            // Credentials come from shared preferences, defaulting to empty strings, and go in the
            // form body with the centre.
            String username = SharedPreferencesManager.read("USERNAME", "");
            String pass = SharedPreferencesManager.read("PASSWORD", "");

            RequestBody body = new com.squareup.okhttp.MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("password", pass)
                    .addFormDataPart("tel",username)
                    .addFormDataPart("action", "getbookinglist")
                    .addFormDataPart("location",centerMap)
                    .build();

            // The reply arrives in getHttpResponse, which replaces the list and the markers.
            httpHandler.sendRequest("getbookinglist", ConstantsURL.getBookingListAroundMe, body);
        }
    }

    @Override
    public void getHttpResponse(String action, String response) {

        // The list is replaced wholesale on each response. Marker tags index into it, so the
        // markers are redrawn after parsing, or removed when parsing fails.
        reserveMarkersArray.clear();

        try {
            // The response must be a JSON array of reservation objects; a missing key or wrong
            // type ends parsing in the catch below.
            JSONArray jsonArray=new JSONArray(response);
            for(int i=0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Each argument reads one JSON key; the last constructor argument is always 0
                // here.
                ReserveObject reserve = new ReserveObject(
                        jsonObject.getInt("id"),
                        jsonObject.getString("src"),
                        jsonObject.getString("dst"),
                        jsonObject.getString("two_dst"),
                        jsonObject.getString("src_title"),
                        jsonObject.getString("dst_title"),
                        jsonObject.getString("two_dst_title"),
                        jsonObject.getString("price"),
                        jsonObject.getString("p_price"),
                        jsonObject.getInt("traffic_range"),
                        jsonObject.getInt("even_and_odd_range"),
                        jsonObject.getInt("returned"),
                        jsonObject.getString("start_time"),
                        jsonObject.getInt("pause_minutes"),
                        jsonObject.getString("payment_mode"),
                        jsonObject.getString("passenger_name"),
                        jsonObject.getString("passenger_tel"),
                        jsonObject.getInt("in_order"),
                        0);

                reserveMarkersArray.add(reserve);
            }
            // Markers are drawn only after the whole array has parsed.
            addReserveMarkersOnMap();

        } catch (JSONException e) {
            removeAllMarkers();
            Toast.makeText(this,getString(R.string.server_error_responding),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        // A null response only shows a toast; the current list and markers stay as they were.
        Toast.makeText(this,getString(R.string.check_internet_access),Toast.LENGTH_LONG).show();
    }

    void addReserveMarkersOnMap(){

        // Icon size in pixels, computed once per redraw.
        int px = convertDpToPixel(96);

        // Old markers go first, so markerList holds only markers for the current list.
        removeAllMarkers();

        for (int i =0; i<reserveMarkersArray.size();i++){

            String src = reserveMarkersArray.get(i).getSrc();
            // src is read as "lat,lng", so "12.5,40.25" gives latitude 12.5 and longitude 40.25.
            String[] parts = src.split(",");

            LatLng point = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            MarkerOptions options = new MarkerOptions().position(point);
            // The icon bitmap is decoded and scaled again for each marker.
            options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("driver_reserve", px,px)));
            Marker marker =  googleMap.addMarker(options);
            markerList.add(marker);
            // The tag is the list index that onMarkerClick uses to find the reservation.
            marker.setTag(i);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Untagged markers open no dialog.
        if (marker.getTag() != null){

            int i = (int) marker.getTag();
            // This activity is passed as the refresh callback, so the dialog can call getMarkers
            // to reload.
            new ReserveDialog(this,reserveMarkersArray.get(i),this).show();
        }

        // Returning false keeps the map's default marker-click behaviour of centring on the marker
        // and showing its info window.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates stop by themselves only after a fix, so a screen left before one removes them.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Returns RESULT_OK with an empty intent to the caller before closing.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void getMarkers() {
        // Clears the markers right away, then asks the server again for the current centre; the
        // response redraws them.
        removeAllMarkers();
        getReservesList(mapCenter);
    }

    void removeAllMarkers(){

        for(Marker marker: markerList) {
            marker.remove();
        }

        markerList.clear();
    }

    public void callToSupport(View view) {

        // Asks for confirmation before dialling; only the OK button acts.
        final YesNoDialog yesNoDialog = new YesNoDialog(this,getString(R.string.ask_call_to_support));

        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {

            @Override
            public void okClicked() {

                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:02155501000"));
                startActivity(intent);

                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {

            }
        });

        yesNoDialog.show();
    }
}
