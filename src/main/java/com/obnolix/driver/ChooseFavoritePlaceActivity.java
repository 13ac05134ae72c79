/*
 * Lets the driver pick a point on a map to save as a favourite place, or pick a saved place to
 * edit, and returns RESULT_OK once the insert dialog reports success. The map loads
 * asynchronously. Meanwhile a one-shot location flow checks permission and the device settings,
 * then asks for high-accuracy updates; the first fix centres the map and stops them. The camera
 * target is kept as a "lat,lng" string in mapCenter. The insert dialog and the address search read
 * it, and search results and list picks move the camera through changeMapCameraPosition. The
 * changeCameraPosition flag decides whether a late location fix may still move the camera.
 */
package com.obnolix.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnolix.driver.adapter.PlaceAdapter;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.obnolix.driver.custom.InsertPlaceCustomDialog;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the map-ready callback, the camera listener, the insert dialog's callback
 * (placeInserted) and the place list's selection callback, so the adapter and dialog report
 * straight back into this activity.
 */
public class ChooseFavoritePlaceActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, InsertPlaceCustomDialog.InsertPlaceInterface, PlaceAdapter.SelectedPlaceInterface {
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * The fastest rate for active location updates. Updates will never be more frequent than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * The entry point to the Fused Location Provider.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;

    /**
     * Callback for Location events.
     */
    private LocationCallback mLocationCallback;
    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;
    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;
    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Kept in a field so the dialog opened for a new or selected place stays reachable while
     * shown.
     */
    InsertPlaceCustomDialog insertPlaceCustomDialog;
    LinearLayout parentContent;
    /**
     * Request code for the system location-settings resolution dialog; onActivityResult matches it
     * to restart updates.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Always a "lat,lng" string: it starts as the default centre and is rewritten on every camera
     * move, so it holds the point under the map centre when the add or search buttons are pressed.
     */
    private String mapCenter = "35.685657,51.421047";
    /**
     * Mirrors the map's traffic layer so showTraffic can flip it; set false in onCreate before any
     * click can read it.
     */
    Boolean isTrafficEnabled;
    private GoogleMap googleMap;
    /**
     * Selects the night or day raw style in changeMapStyle; starts false, so the map opens in day
     * style.
     */
    Boolean isNight = false;
    RecyclerView placeRV;
    PlaceAdapter placeAdapter;
    SupportMapFragment mapFragment;
    /**
     * True while a location fix may still recentre the map. Adding or selecting a place clears it
     * so the user's chosen view is not replaced; showMyLocation sets it again.
     */
    Boolean changeCameraPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.choosed_place_map);
        // Allows the first location fix to centre the map.
        this.changeCameraPosition = true;

        parentContent = (LinearLayout) findViewById(R.id.parentContent);
        placeRV = findViewById(R.id.placeRV);
        // Initialize the FusedLocationClient
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        // Kick off the process of building a LocationCallback, a LocationRequest, and a LocationSettingsRequest, which are used for requesting location updates.
        createLocationCallback();
        createLocationRequest();
        // Must follow createLocationRequest, because the settings request wraps mLocationRequest
        // and would hold null otherwise.
        buildLocationSettingsRequest();

        // With permission granted, updates start at once; otherwise the prompt is shown and
        // onRequestPermissionsResult starts them on a grant.
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }

        isTrafficEnabled = false;
        ObnolixApplication app = (ObnolixApplication) getApplication();
        try {
            app.changeView(ChooseFavoritePlaceActivity.this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty JSON array string means no saved places, so the strip is hidden and no adapter
        // is built.
        if (SharedPreferencesManager.getPlaces().equals("[]")) {
            findViewById(R.id.placesView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.placesView).setVisibility(View.VISIBLE);
            showPlacesList();
        }

        // The guide dialog is shown on every creation of this screen.
        CustomInformationDialog cd = new CustomInformationDialog(ChooseFavoritePlaceActivity.this, getString(R.string.favorite_guide_str));
        cd.show();

        mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so googleMap stays null until then and map calls
        // before it would fail.
        mapFragment.getMapAsync(this);
    }

    void showPlacesList() {
        // Horizontal divider to match the horizontal list; the activity is passed twice, as
        // context and as the selection callback.
        placeRV.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        placeAdapter = new PlaceAdapter(this, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        placeRV.setLayoutManager(mLayoutManager);
        placeRV.setAdapter(placeAdapter);
    }

    public void addMarker(View view) {
        // Stops a pending location fix from moving the camera away from the point being saved.
        this.changeCameraPosition = false;
        // Passes the current centre as the place's coordinates; the null title marks a new place,
        // unlike placeSelectedFromList, which passes the stored title.
        insertPlaceCustomDialog = new InsertPlaceCustomDialog(ChooseFavoritePlaceActivity.this, this, mapCenter, null);
        insertPlaceCustomDialog.show();
    }

    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Scales by densityDpi relative to 160 dpi, e.g. 10 dp on a 480 dpi screen gives round(10
        // * 3.0) = 30 px.
        return Math.round(dp * (metrics.densityDpi / 160f));
    }

    void changeMapCameraPosition(String latLng, int zoomLevel) {
        // Expects "lat,lng"; a string without a comma or with non-numeric parts throws before the
        // camera moves.
        String latLng_arr[] = latLng.split(",");
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(
                        new LatLng(Double.parseDouble(latLng_arr[0]),
                                Double.parseDouble(latLng_arr[1]))
                ).zoom(zoomLevel).build();
        // Needs onMapReady to have run first, since googleMap is null until then.
        googleMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        // With map index 2 the base map is blanked and tiles come only from the template URL.
        if (SharedPreferencesManager.readActiveMapIndex() == 2) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

            TileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {

                    String s = ConstantsURL.TILE_MAP_URL_FORMAT
                            .replaceAll("%x%", x + "")
                            .replaceAll("%y%", y + "")
                            .replaceAll("%z%", z + "");

                    try {
                        return new URL(s);
                    } catch (MalformedURLException e) {
                        // The template is fixed, so a malformed URL is treated as a programming
                        // error instead of returning null.
                        throw new AssertionError(e);
                    }

                }
            };

            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
            mMap.addTileOverlay(tileOverlayOptions);
        }
        googleMap = mMap;
        // From here every camera move updates mapCenter.
        googleMap.setOnCameraChangeListener(this);
        // Without a fix yet, the map opens on mapCenter at zoom 15; a later fix may still recentre
        // it through updateLocationUI.
        if (mCurrentLocation == null) {
            LatLng tehran = new LatLng(Double.parseDouble(mapCenter.split(",")[0]), Double.parseDouble(mapCenter.split(",")[1]));
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(tehran));
            this.googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);

        // Must run after googleMap is assigned, because changeMapStyle calls it directly.
        changeMapStyle();
        // The my-location layer needs the permission; if it is granted later,
        // onRequestPermissionsResult enables it.
        if (checkPermissions()) {
            googleMap.setMyLocationEnabled(true);

        }

        // Delays a second centring by two seconds; the task posts back to the main thread through
        // a Handler made here, since map calls must run there.
        final Timer timer = new Timer();
        final Handler TimehandlerMap = new Handler();
        TimerTask TimerTaskMap = new TimerTask() {
            @Override
            public void run() {
                TimehandlerMap.post(new Runnable() {
                    @Override
                    public void run() {
                        // Still without a fix, it recentres on mapCenter, which by now may be
                        // wherever the camera was moved.
                        if (mCurrentLocation == null) {
                            LatLng tehran = new LatLng(Double.parseDouble(mapCenter.split(",")[0]), Double.parseDouble(mapCenter.split(",")[1]));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(tehran));
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                        }
                        // Cancelling after the first run makes the fixed-rate schedule fire only
                        // once.
                        if (timer != null)
                            timer.cancel();
                    }
                });
            }
        };
        timer.schedule(TimerTaskMap, 2000, 2000);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Stored in the format changeMapCameraPosition and the dialogs expect, e.g. "35.7,51.4".
        mapCenter = String.valueOf(cameraPosition.target.latitude) + "," + String.valueOf(cameraPosition.target.longitude);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void searchAddress(View view) {
        Intent searchAddressIntent = new Intent(ChooseFavoritePlaceActivity.this, SearchAddressActivity.class);
        searchAddressIntent.putExtra("mapCenter", mapCenter);
        // Request code 1000 brings the chosen point back through onActivityResult.
        startActivityForResult(searchAddressIntent, 1000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("tag", "User agreed to make required location settings changes.");
                        // Settings were just fixed by the user, so the whole check-and-request
                        // sequence runs again.
                        startLocationUpdates();
                        break;

                    case Activity.RESULT_CANCELED:
                        Log.i("tag", "User chose not to make required location settings changes.");
                        break;
                }
                break;
            case 1000:
                //return from searchAddressActivity
                if (resultCode == RESULT_OK) {
                    // The search screen returns its point under "latLng" in the same "lat,lng"
                    // format.
                    changeMapCameraPosition(data.getExtras().getString("latLng"), 15);
                }
                break;
        }
    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the newest fix of a batch is kept; updateLocationUI decides whether it may
                // move the camera.
                mCurrentLocation = locationResult.getLastLocation();
                updateLocationUI();
            }
        };
    }

    /**
     * Sets up the location request.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is inexact. You may not receive updates at all if no location sources are available, or you may receive them slower than requested. You may also receive updates faster than requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // Asks for the most precise fix the provider can give, at the 10 s / 5 s pace set above.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build a {@link LocationSettingsRequest} that is used for checking if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless location runtime permission has been granted.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Updates are requested only after the device settings pass; a failure may open the system
        // dialog, whose answer returns through onActivityResult.
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("tag", "All location settings are satisfied.");

                        // Callbacks are delivered on the looper of the calling thread, here the
                        // main thread.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());

                        // Centres at once if a fix is already known, e.g. after the user asked for
                        // it again.
                        updateLocationUI();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Settings failures arrive as ApiException; the status decides whether the
                        // user can be asked to fix them.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("tag", "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Opens the system dialog; its answer comes back with
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(ChooseFavoritePlaceActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("tag", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                Toast.makeText(ChooseFavoritePlaceActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        // Runs on both outcomes, so a fix already held still centres the map.
                        updateLocationUI();
                    }
                });
    }

    private void updateLocationUI() {
        // A fix before the map is ready leaves the updates on, so a later one centres the map.
        if (mCurrentLocation != null && changeCameraPosition && googleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                    .zoom(15).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // The first centring ends the updates, making this a one-shot locate.
            stopLocationUpdates();
        }
    }

    private void stopLocationUpdates() {
        // The completion result is ignored; later calls simply remove nothing.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    private boolean checkPermissions() {
        // Only fine location is checked; coarse alone counts as not granted.
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // Both branches send the same request with code 34, so the rationale check only changes
        // logging.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(ChooseFavoritePlaceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            Log.i("tag", "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission previously and checked "Never ask again".
            ActivityCompat.requestPermissions(ChooseFavoritePlaceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_REQUEST_CODE:
                // Only one permission is requested, so the first result is the whole answer; a
                // denial leaves updates off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If the map is not ready yet, onMapReady enables the layer itself through
                    // checkPermissions.
                    if (googleMap != null) {
                        googleMap.setMyLocationEnabled(true);
                    }
                    startLocationUpdates();
                }
                break;
        }
    }

    public void changeMapStyle(View view) {
        // Flips the theme before applying it, so each press alternates night and day.
        isNight = !isNight;
        changeMapStyle();
    }

    /**
     * Reapplies the style from isNight; needs a ready map.
     */
    void changeMapStyle() {
        if (isNight) {
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.night);
            googleMap.setMapStyle(mapStyleOptions);
        } else {
            MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle);
            googleMap.setMapStyle(mapStyleOptions);
        }
    }

    public void callToSupport(View view) {
        final YesNoDialog yesNoDialog = new YesNoDialog(ChooseFavoritePlaceActivity.this, getString(R.string.ask_call_to_support));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:02155501234"));
                startActivity(callIntent);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {
                return;
            }
        });
        yesNoDialog.show();
    }

    public void showTraffic(View view) {
        // Needs a ready map; the field is flipped after the map so both stay in step.
        googleMap.setTrafficEnabled(!isTrafficEnabled);
        isTrafficEnabled = !isTrafficEnabled;
    }

    public void showMyLocation(View view) {
        if (checkPermissions()) {
            // Clearing the old fix and re-enabling centring makes the next fix move the camera and
            // stop the updates again.
            mCurrentLocation = null;
            this.changeCameraPosition = true;
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates stop by themselves only after a fix that centres the map, so they end here.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void placeInserted() {
        // An empty intent: the caller learns only that a place was saved.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void placeSelectedFromList(HashMap<String, String> place) {
        // Turns off location centring and stops updates before jumping to the saved place, so a
        // late fix cannot move the map off it.
        this.changeCameraPosition = false;
        changeMapCameraPosition(place.get("coord"), 15);
        stopLocationUpdates();
        // Reads the place's "coord" and "title" keys and opens the dialog prefilled with them.
        insertPlaceCustomDialog = new InsertPlaceCustomDialog(ChooseFavoritePlaceActivity.this, this, place.get("coord"), place.get("title"));
        insertPlaceCustomDialog.show();
    }
}
