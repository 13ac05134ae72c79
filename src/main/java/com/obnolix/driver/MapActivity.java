/*
 * Displays a map in one of two modes, chosen once the map is ready. With a ReserveObject it draws
 * a marker for each place present, joins them with a line and fits the camera around them. Without
 * one it centres on a default area and then recentres once on the first location result. onDestroy
 * stops any location updates still pending.
 */
package com.obnolix.driver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.obnolix.driver.DataUtils.ReserveObject;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows a trip's places from the optional "ReserveObject" extra: src, dst and dst2 markers joined
 * in that order by a line. Without the extra it shows the driver's current location.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Kept in a field so the location callback, which runs later, can move the camera.
     */
    GoogleMap googleMap;
    ReserveObject reserveObject;
    /**
     * Set only on the no-booking path when the location permission is granted; it stays null
     * otherwise, which onDestroy checks.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.show_map);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        // Null when the extra is absent, which selects the current-location mode in onMapReady.
        reserveObject = (ReserveObject) getIntent().getSerializableExtra("ReserveObject");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Index 2 selects the custom tile source, as on the other map screens.
        if (SharedPreferencesManager.readActiveMapIndex() == 2) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            // Tiles are 256 × 256 pixels, and the provider builds one URL per tile from its x, y
            // and zoom.
            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    try {
                        // replaceAll takes a regular expression, but %x%, %y% and %z% contain no
                        // special characters, so each placeholder is replaced literally.
                        return new URL(ConstantsURL.TILE_MAP_URL_FORMAT.replaceAll("%x%", "" + x)
                                .replaceAll("%y%", "" + y).replaceAll("%z%", "" + z));
                    } catch (MalformedURLException e) {
                        // A format that does not form a valid URL ends in an AssertionError when
                        // the first tile is requested.
                        throw new AssertionError(e);
                    }
                }
            }));
        }
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle));
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // Checked once here. Without the grant there is no location dot and no updates, and the
        // camera stays on the default area.
        boolean permitted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (permitted)
            googleMap.setMyLocationEnabled(true);

        // Booking mode returns before any location request, so the client stays null.
        if (reserveObject != null) {
            showPlaces();
            return;
        }
        // Default area until the first location fix arrives.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.685657, 51.421047)));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
        if (permitted) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(
                            locationResult.getLastLocation().getLatitude(),
                            locationResult.getLastLocation().getLongitude())).zoom(15).build();
                    MapActivity.this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // Removing the callback after the first result makes this a one-time
                    // recentring; later movement does not drag the camera.
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
            };
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Looper.myLooper here is the main thread's looper, because onMapReady runs there, so
            // the callback may touch the map.
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    /**
     * Draws up to three markers in src, dst, dst2 order and skips absent places, so the line joins
     * only what remains; with dst2 absent, it runs from src to dst. The builder and the points
     * list grow together, one entry per marker drawn.
     */
    void showPlaces() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> points = new ArrayList<>();
        String[] coords = {reserveObject.getSrc(), reserveObject.getDst(), reserveObject.getTwo_dst()};
        String[] icons = {"src_marker", "dst_marker", "dst2_marker"};
        // 96 dp in pixels; at 320 dpi this gives 96 × 2 = 192 px square icons.
        int iconSize = convertDpToPixel(96);
        for (int i = 0; i < coords.length; i++) {
            String coord = coords[i];
            // An absent place is null, empty, "0,0" or "0.0".
            if (coord == null || coord.trim().equals("") || coord.equals("0,0") || coord.equals("0.0") || !coord.contains(","))
                continue;
            // A place is "lat,lng", so "35.7,51.4" gives latitude 35.7 and longitude 51.4. Parts
            // after the second are ignored, and a non-numeric part throws NumberFormatException
            // out of this method.
            String[] arr = coord.split(",");
            LatLng latLng = new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(icons[i], iconSize, iconSize)));
            googleMap.addMarker(markerOptions);
            points.add(latLng);
            builder.include(latLng);
        }
        // With no places, nothing more is drawn, because LatLngBounds.Builder.build throws
        // IllegalStateException when no point was included.
        if (points.isEmpty())
            return;
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(getResources().getColor(R.color.light_blue_800));
        // The width shrinks with density: 50 / 2.0 = 25 px on a screen of density 2.0.
        polylineOptions.width((int) (50 / Resources.getSystem().getDisplayMetrics().density));
        polylineOptions.addAll(points);
        googleMap.addPolyline(polylineOptions);
        // Fits every drawn place in view, with 96 dp of padding around them.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), convertDpToPixel(96)));
    }

    int convertDpToPixel(float dp) {
        // densityDpi / 160 is the dp scale, so 480 dpi gives 3.0 and 96 dp becomes 288 px. It
        // reads the system display metrics, not the activity's.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        // The drawable is looked up by name, so each name in icons must exist as a drawable
        // resource of this package.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates still pending when the screen closes before the first location result.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
