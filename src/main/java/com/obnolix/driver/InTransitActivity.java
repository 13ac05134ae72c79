/*
 * Runs the driver's screen for a trip in progress. It shows the shared Driver.TTransitInfo trip on
 * a map and in a bottom sheet, and lets the driver report arrival and boarding, finish the trip or
 * cancel it. onCreate builds the views, registers the GPS and FCM receivers, asks for the map and
 * calls updateUI; onMapReady then places the markers and starts the location-settings check
 * through switchOnGPS. Each user action goes through a dialog to HttpHandler, and the replies come
 * back to getHttpResponse or getNullHttpResponse keyed by request type. Driver.TTransitInfo is the
 * state all of these read and change, and updateUI redraws the sheet from its status, while a
 * per-minute Timer counts remainedInorderTime down when in_order is 1.
 */
package com.obnolix.driver;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.custom.CancelReasonsDialog;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.obnolix.driver.custom.FinishTransitDialog;
import com.obnolix.driver.custom.LoadingYesNoDialog;
import com.obnolix.driver.custom.MessageDialog;
import com.obnolix.driver.custom.WazeDialog;
import com.obnolix.driver.custom.YesNoDialog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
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
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements HttpHandler's response callback, the map-ready callback, MessageDialog's callback and
 * long-click handling, and passes itself as the listener in each place: the HttpHandler
 * constructor, getMapAsync, the MessageDialog constructor and setOnLongClickListener.
 */
public class InTransitActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, OnMapReadyCallback, MessageDialog.MessageDialogInterface, View.OnLongClickListener {
    LinearLayout getOnView;
    TextView srcTxt, dstTxt, dst2Txt, priceTxt, recievedPriceTxt, remainedInorderTimeTxt;
    LinearLayout dst2Layout, remainedInorderTimeLayout;
    TextView nameTxt;
    TextView minTxt, returnTxt, minTitleTxt;
    LinearLayout returnLayout, minLayout, reachView;
    Button finishTransitBtn, cancelTransitBtn;
    LinearLayout transitPriceLayout, recievedPriceLayout, twoBtnsLayout;
    FinishTransitDialog finishTransitDialog;
    LinearLayout peekHeightLayout;
    HttpHandler httpHandler;
    /**
     * Kept as fields so getHttpResponse and getNullHttpResponse can dismiss them or put them back
     * into their normal state when the matching request returns. They stay null until the driver
     * first taps the matching view, so every response path checks them for null.
     */
    LoadingYesNoDialog reachedTaxiDialog, passengerBoardedDialog;
    /**
     * The cancelthistransit response paths use this dialog without a null check, so they expect
     * cancelTransitClicked to have created it before the request was sent.
     */
    CancelReasonsDialog cancelReasonsDialog;
    MessageDialog messageDialog;
    FCMReceiver fcmReceiver;
    IntentFilter fcmFilter;

    //permission and gps part
    GoogleMap googleMap;
    SupportMapFragment mapFragment;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Request code given to startResolutionForResult in startLocationUpdates and matched again in
     * onActivityResult when the system location dialog closes.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Desired (10 s) and fastest (5 s) update intervals for the LocationRequest from
     * createLocationRequest. Here that request only feeds the settings check in
     * buildLocationSettingsRequest.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    GPSReceiver gpsReceiver;
    IntentFilter gpsFilter;
    /**
     * Derived once in onCreate from the screen width. For example, a 1080 px wide screen with wait
     * at 15 gives fraction 72, endWidth 1008 and fraction3ViewWidth 360.
     */
    int viewWidth, screenWidth, endWidth, fraction, fraction3ViewWidth;
    /**
     * Set by showIntro. While this tutorial overlay is shown, reachedTaxiClicked,
     * passengerBoardedClicked, the navigation popup handler and onLongClick return early, so taps
     * go to the overlay and not to the trip actions.
     */
    SpotlightView spotLight;
    LinearLayout chatLayout, callLayout;
    NestedScrollView bottomSheet;
    BottomSheetBehavior sheetBehavior;
    /**
     * Markers are placed lazily by putMarkersOnMap, and a null value means either not placed yet
     * or an empty coordinate. driverCarMarker is removed and added again on every location
     * broadcast.
     */
    Marker dstMarker, srcMarker, dst2Marker, driverCarMarker;
    TextView msgCountTxt;
    /**
     * The single MediaPlayer that playSound replaces on each call and that onDestroy stops and
     * releases.
     */
    MediaPlayer mp;
    /**
     * Divisor that onCreate uses to split the screen width into fraction.
     */
    int wait = 15;
    /**
     * Set by register and cleared in onDestroy, so the two receivers are unregistered exactly once
     * and only after they were registered.
     */
    boolean registered = false;
    /**
     * Built in a field initializer, which runs on the main thread, so the countdown runnables
     * posted from the Timer's background thread can touch views safely.
     */
    Handler inorderTimehandler = new Handler();
    Timer timer;
    TimerTask scanTask;
    /**
     * Keeps startRemainedInorderTimer from scheduling a second countdown when both updateUI case 2
     * and the passengerboarded response call it.
     */
    Boolean timerIsrunning = false;
    /**
     * Set by changeMapStyle. The FCM location case reads it to pick the car marker icon.
     */
    Boolean isNight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObnolixApplication application = ((ObnolixApplication) getApplication());
        application.changeLanguage(InTransitActivity.this);
        setContentView(R.layout.in_transit_layout);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        // Writes "1" under driverStatus each time this screen is created.
        SharedPreferencesManager.write("driverStatus", "1");
        // Lets this activity switch the screen on when it starts, even if the device was asleep.
        turnOnScreen();
        // The same object serves as context and as response interface, so every request made
        // through httpHandler reports back to getHttpResponse or getNullHttpResponse.
        httpHandler = new HttpHandler(InTransitActivity.this, this);

        reachView = findViewById(R.id.reachView);
        getOnView = findViewById(R.id.getOnView);
        srcTxt = findViewById(R.id.srcTxt);
        dstTxt = findViewById(R.id.dstTxt);
        dst2Txt = findViewById(R.id.dst2Txt);
        minTxt = findViewById(R.id.minTxt);
        returnTxt = findViewById(R.id.returnTxt);
        dst2Layout = findViewById(R.id.dst2Layout);
        nameTxt = findViewById(R.id.nameTxt);
        returnLayout = findViewById(R.id.returnLayout);
        minTitleTxt = findViewById(R.id.minTitleTxt);
        minLayout = findViewById(R.id.minLayout);
        priceTxt = findViewById(R.id.priceTxt);
        recievedPriceTxt = findViewById(R.id.recievedPriceTxt);
        finishTransitBtn = findViewById(R.id.finishTransitBtn);
        transitPriceLayout = findViewById(R.id.transitPriceLayout);
        recievedPriceLayout = findViewById(R.id.recievedPriceLayout);
        remainedInorderTimeTxt = findViewById(R.id.remainedInorderTimeTxt);
        remainedInorderTimeLayout = findViewById(R.id.remainedInorderTimeLayout);
        twoBtnsLayout = findViewById(R.id.twoBtnsLayout);
        peekHeightLayout = findViewById(R.id.peekHeightLayout);
        callLayout = findViewById(R.id.callLayout);
        chatLayout = findViewById(R.id.chatLayout);
        msgCountTxt = findViewById(R.id.msgCountTxt);
        cancelTransitBtn = findViewById(R.id.cancelTransitBtn);

        // A TextView must be selected for marquee scrolling to run. These calls start scrolling
        // for any of these views whose layout sets ellipsize to marquee.
        dstTxt.setSelected(true);
        srcTxt.setSelected(true);
        dst2Txt.setSelected(true);
        minTxt.setSelected(true);
        bottomSheet = findViewById(R.id.bottomSheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // The sheet opens fully expanded. Its collapsed height is set later by
        // calculateBottomSheetPeekHeight, once layout has measured the content.
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Long presses on these three views skip the confirmation dialogs that the matching click
        // methods open; see onLongClick.
        getOnView.setOnLongClickListener(this);
        reachView.setOnLongClickListener(this);
        finishTransitBtn.setOnLongClickListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        viewWidth = displayMetrics.widthPixels;
        screenWidth = viewWidth;
        // Integer division. With a 1000 px screen and wait 15, fraction is 66, endWidth is 934 and
        // fraction3ViewWidth is 333.
        fraction = viewWidth / wait;
        endWidth = viewWidth - fraction;
        fraction3ViewWidth = viewWidth / 3;
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously. Marker placement and the GPS settings check wait for
        // onMapReady, because they need the GoogleMap instance.
        mapFragment.getMapAsync(InTransitActivity.this);
        register();
        // Warns at once if the trip reopens with 3 or fewer in-order minutes left, in_order equal
        // to 1 and status at least 2. The running countdown shows the same warning only when it
        // reaches exactly 3.
        if (Driver.TTransitInfo.remainedInorderTime <= 3 && Driver.TTransitInfo.in_order == 1 && Driver.TTransitInfo.status >= 2) {
            CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.remained_time_str));
            customInformationDialog.show();
        }
        updateUI();
        calculateBottomSheetPeekHeight();
        // The getmsg reply is counted in getHttpResponse and fills the unread badge through
        // setBudject.
        httpHandler.getMsgList();
    }

    /**
     * Measured heights are 0 until the first layout pass, so the peek height is read from a
     * one-shot global layout listener. The peek is peekHeightLayout's height plus 45 dp; for
     * example, 300 px at density 2.0 gives a peek of 390 px.
     */
    void calculateBottomSheetPeekHeight() {
        peekHeightLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN), so
                        // older devices use the earlier method name. Removing the listener stops
                        // the peek height from being reset on every later layout.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            peekHeightLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            peekHeightLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        int peekHeight = peekHeightLayout.getMeasuredHeight();
                        sheetBehavior.setPeekHeight(peekHeight + (int) (45 * getResources().getDisplayMetrics().density));
                    }
                });
    }

    /**
     * Badge for unread passenger messages. A positive count is shown only while status is below 2
     * and is hidden with INVISIBLE afterwards, which keeps its space. A count of 0 uses GONE. For
     * example, count 3 at status 1 shows "3".
     */
    public void setBudject(int count) {
        if (count > 0) {
            msgCountTxt.setText(String.valueOf(count));
            if (Driver.TTransitInfo.status < 2)
                msgCountTxt.setVisibility(View.VISIBLE);
            else
                msgCountTxt.setVisibility(View.INVISIBLE);
        } else {
            msgCountTxt.setVisibility(View.GONE);
        }
    }

    //region Register/DeRegister receivers
    public void register() {
        // Both receivers listen for app-defined actions, "GPS" and "FCM_NEW_MESSAGE". Setting
        // registered is what lets onDestroy unregister them.
        gpsFilter = new IntentFilter();
        gpsReceiver = new GPSReceiver();
        gpsFilter.addAction("GPS");
        registerAppReceiver(gpsReceiver, gpsFilter);

        fcmFilter = new IntentFilter();
        fcmReceiver = new FCMReceiver();
        fcmFilter.addAction("FCM_NEW_MESSAGE");
        registerAppReceiver(fcmReceiver, fcmFilter);
        registered = true;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts sent from
        // this app. Earlier versions fall back to the two-argument registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while Driver.TTransitInfo.id is non-zero, so an active trip can't be
        // left this way. The screen closes through the finish() calls in the cancel and FCM paths
        // instead.
        if (Driver.TTransitInfo.id == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the per-minute countdown so its runnable no longer posts view updates after the
        // activity is destroyed.
        cancelInorderTimer();
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        if (registered) {
            registered = false;
            unregisterReceiver(gpsReceiver);
            unregisterReceiver(fcmReceiver);
        }
    }

    //endregion

    //region MAP PART
    @Override
    public void onMapReady(GoogleMap map) {
        //set map type
        if (SharedPreferencesManager.readActiveMapIndex() == 2) {
            // Map index 2 swaps the base map for tiles from TILE_MAP_URL_FORMAT. MAP_TYPE_NONE
            // hides the built-in tiles, and the overlay below supplies 256x256 px tiles.
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            TileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    // Replacing the x,y and z values in the url_format
                    // returns the file to retrieve
                    String s = (ConstantsURL.TILE_MAP_URL_FORMAT
                            .replaceAll("%x%", "" + x)
                            .replaceAll("%y%", "" + y)
                            .replaceAll("%z%", "" + z));
                    URL url;
                    try {
                        url = new URL(s);
                    } catch (MalformedURLException e) {
                        // getTileUrl can't declare the checked MalformedURLException, so it is
                        // rethrown unchecked.
                        throw new AssertionError(e);
                    }
                    return url;
                }
            };
            map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }
        googleMap = map;
        // With rotation and tilt turned off, the map stays flat and north-up for the driver.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // setMyLocationEnabled throws a SecurityException without the location permission, so the
        // location dot is only turned on after checkPermissions passes.
        if (checkPermissions()) {
            googleMap.setMyLocationEnabled(true);
        }
        changeMapStyle(googleMap);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // A TimerTask runs on a background thread, and map calls must run on the main thread, so
        // the task posts to a Handler. The posted runnable cancels the timer after its first pass,
        // so the markers are placed again once, about two seconds after the map is ready.
        final Handler TimehandlerMap = new Handler();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimehandlerMap.post(new Runnable() {
                    @Override
                    public void run() {
                        putMarkersOnMap();
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                });
            }
        }, 2000, 2000);
        // First placement straight away. The delayed pass fills in any marker still null, for
        // example when its coordinate was empty at first and has been set since, and centres the
        // camera again.
        putMarkersOnMap();
        // The settings check starts only after the map is ready, so its dialogs appear over a
        // loaded screen.
        switchOnGPS();
    }

    /**
     * Adds each trip marker only while its field is null, so repeated calls never duplicate
     * markers. It then centres on the source, which is expected as "lat,lng" text.
     */
    void putMarkersOnMap() {
        if (dstMarker == null) {
            dstMarker = addMarkerOnMap(Driver.TTransitInfo.dst_coord, "dst_marker");
        }
        if (dst2Marker == null) {
            dst2Marker = addMarkerOnMap(Driver.TTransitInfo.dst2_coord, "dst2_marker");
        }
        if (srcMarker == null) {
            srcMarker = addMarkerOnMap(Driver.TTransitInfo.src_coord, "src_marker");
        }
        //move camera to source marker
        String arr[] = Driver.TTransitInfo.src_coord.split(",");
        LatLng src_latlng = new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
        // The instant move centres the map on the source first. The animation then zooms to level
        // 15 around that same point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(src_latlng));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]))) // Sets the center of the map to location user
                .zoom(15)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    Marker addMarkerOnMap(String coord, String icon) {
        int height = convertDpToPixel(96);
        int width = height;
        // Treats null, blank, "0,0", "0.0" and comma-less values as no location and returns null,
        // so the caller keeps its marker field null. A value such as "35.7,51.4" becomes
        // LatLng(35.7, 51.4) with a square icon 96 dp wide.
        if (coord == null || coord.equals("0,0") || coord.trim().equals("") || coord.equals("0.0") || !coord.contains(",")) {
            return null;
        }
        String arr[] = coord.split(",");
        LatLng location = new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
        MarkerOptions marker = new MarkerOptions().position(location);
        marker.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(icon, width, height)));
        return googleMap.addMarker(marker);
    }

    /**
     * Converts dp to pixels with the system display's density, px = dp * densityDpi / 160,
     * rounded. For example, 96 dp at 320 dpi gives 192 px, and 46 dp at 480 dpi gives 138 px.
     */
    int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        // Finds the drawable by its resource name at runtime and scales it to the requested size.
        // Passing false for filter skips bilinear filtering.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    void changeMapStyle(GoogleMap googleMap) {
        // isNight is set to false just before the test, so the daystyle resource is applied. The
        // FCM location case reads the same flag to choose the car icon.
        isNight = false;
        if (isNight) {
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.night));
        } else {
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle));
        }
    }

    private boolean checkPermissions() {
        // Only fine location is checked. The same test controls the location dot in onMapReady and
        // the path taken in switchOnGPS.
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void turnOnScreen() {
        // setTurnScreenOn replaces the window flag from API 27 onward. Older versions still use
        // FLAG_TURN_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= 27) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
    //endregion

    //region CLICKING ON VIEWS

    public void finishTransitClicked(View view) {
        // Kept in a field so updateUI can call refreshUI on it when the trip data changes while it
        // is open.
        finishTransitDialog = new FinishTransitDialog(this, this);
        finishTransitDialog.show();
    }

    /**
     * Asks for confirmation first. OK puts the dialog into its waiting state with
     * showProgressbar(INVISIBLE, VISIBLE) and sends reachedTaxi, whose reply arrives as
     * receivealarm. The response handlers call showProgressbar with the arguments swapped to
     * return the dialog to its normal state on failure.
     */
    public void reachedTaxiClicked(View view) {
        if (spotLight != null && spotLight.isShown()) {
            return;
        }
        reachedTaxiDialog = new LoadingYesNoDialog(InTransitActivity.this, getString(R.string.reach_taxi_str));
        reachedTaxiDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                reachedTaxiDialog.showProgressbar(View.INVISIBLE, View.VISIBLE);
                httpHandler.reachedTaxi();
            }

            @Override
            public void cancelClicked() {

            }
        });
        reachedTaxiDialog.show();
    }

    /**
     * Same flow as reachedTaxiClicked. The passengerBoarded reply arrives as passengerboarded, and
     * on "ok" that branch moves the screen to the boarded layout.
     */
    public void passengerBoardedClicked(View view) {
        if (spotLight != null && spotLight.isShown()) {
            return;
        }
        passengerBoardedDialog = new LoadingYesNoDialog(InTransitActivity.this, getString(R.string.geton_taxi_str));
        passengerBoardedDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                passengerBoardedDialog.showProgressbar(View.INVISIBLE, View.VISIBLE);
                httpHandler.passengerBoarded();
            }

            @Override
            public void cancelClicked() {

            }
        });
        passengerBoardedDialog.show();
    }

    /**
     * The reason the driver picks is sent with cancelTransit, and the cancelthistransit branch of
     * getHttpResponse decides whether the screen closes.
     */
    public void cancelTransitClicked(View view) {
        cancelReasonsDialog = new CancelReasonsDialog(InTransitActivity.this);
        cancelReasonsDialog.setOnVerifiedClicked(new CancelReasonsDialog.CancelReasonInterface() {
            @Override
            public void verifiedClicked(String reason) {
                cancelReasonsDialog.showProgressbar(View.INVISIBLE, View.VISIBLE);
                httpHandler.cancelTransit(reason);
            }
        });
        cancelReasonsDialog.show();
    }

    public void messageToPassenger(View view) {
        // A single MessageDialog is reused, so the chat survives being closed and opened again.
        // The FCM chat case feeds new messages into this same instance.
        if (messageDialog == null) {
            messageDialog = new MessageDialog(InTransitActivity.this, InTransitActivity.this, getString(R.string.chat_header));
        }
        messageDialog.show();
    }

    public void callToPassenger(View view) {
        YesNoDialog yesNoDialog = new YesNoDialog(this, getString(R.string.ask_call_passenger));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. The confirmation dialog is dismissed by hand after the
                // intent starts.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + Driver.TTransitInfo.passenger_tel));
                startActivity(callIntent);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {
            }
        });
        yesNoDialog.show();
    }

    public void openWazePopup(View view) {
        if (spotLight != null && spotLight.isShown()) {
            return;
        }
        String transit_dst_coord;
        // A second destination of "", "0.0" or "0,0" counts as absent and is passed on as "", the
        // same test updateUI uses to hide dst2Layout.
        if (Driver.TTransitInfo.dst2_coord.equals("") || Driver.TTransitInfo.dst2_coord.equals("0.0")||Driver.TTransitInfo.dst2_coord.equals("0,0")) {
            transit_dst_coord = "";
        } else {
            transit_dst_coord = Driver.TTransitInfo.dst2_coord;
        }
        WazeDialog wazeDialog = new WazeDialog(this, Driver.TTransitInfo.src_coord, Driver.TTransitInfo.dst_coord, transit_dst_coord, true);
        wazeDialog.show();
    }

    public void showReserves(View view) {
        Intent intent = new Intent(this, ReservesListActivity.class);
        startActivity(intent);
    }

    //endregion

    //region HANDLE API RESPONSE

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its configured fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getHttpResponse(String requestType, String response) {
        // Counts the messages whose sender_passenger_is is 1. If parsing fails partway, the count
        // so far is still passed to setBudject; for example, 2 passenger messages read before a
        // bad entry show "2".
        if (requestType.equals("getmsg")) {
            JSONArray array;
            int count = 0;
            try {
                array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.getInt("sender_passenger_is") == 1) {
                        count++;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            setBudject(count);
        } else if (requestType.equals("receivealarm")) {
            JSONObject tempResObj;
            try {
                // The dialog is dismissed before parsing, and the reply's msg is shown as a toast.
                // The dialog may be null when the request came from a long press.
                if (reachedTaxiDialog != null) {
                    reachedTaxiDialog.dismiss();
                }
                tempResObj = new JSONObject(response);
                //show toast
                Toast.makeText(this, tempResObj.getString("msg"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                if (reachedTaxiDialog != null) {
                    reachedTaxiDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                }
                e.printStackTrace();
            }
        } else if (requestType.equals("passengerboarded")) {
            JSONObject tempResObj;
            try {
                tempResObj = new JSONObject(response);

                // The "ok" branch mirrors updateUI case 2 and marks the passenger as boarded.
                if (tempResObj.getString("status").equals("ok")) {
                    // Setting status to 2 locally makes later updateUI calls and setBudject treat
                    // the passenger as aboard without waiting for a push. Any other status puts
                    // the dialog back in its normal state so the driver can try again.
                    Driver.TTransitInfo.status = 2;
                    startRemainedInorderTimer();
                    twoBtnsLayout.setVisibility(View.GONE);
                    cancelTransitBtn.setVisibility(View.GONE);
                    chatLayout.setClickable(true);
                    callLayout.setClickable(true);
                    msgCountTxt.setVisibility(View.INVISIBLE);
                    finishTransitBtn.setVisibility(View.VISIBLE);
                    transitPriceLayout.setVisibility(View.VISIBLE);
                    recievedPriceLayout.setVisibility(View.VISIBLE);
                    if (passengerBoardedDialog != null) {
                        passengerBoardedDialog.dismiss();
                    }
                } else {
                    if (passengerBoardedDialog != null) {
                        passengerBoardedDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                if (passengerBoardedDialog != null) {
                    passengerBoardedDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                }
                e.printStackTrace();
            }
        } else if (requestType.equals("cancelthistransit")) {
            JSONObject tempResObj;
            try {
                tempResObj = new JSONObject(response);
                // On "ok" the trip data is reset. A non-empty err_msg is shown in a dialog that
                // can't be cancelled and finishes on OK; otherwise msg is toasted and the screen
                // finishes. A missing key throws JSONException, which puts the dialog back to
                // normal.
                if (tempResObj.getString("status").equals("ok")) {
                    cancelReasonsDialog.dismiss();

                    Driver.TTransitInfo.resetTTransitInfo();
                    if (!tempResObj.getString("err_msg").equals("")) {
                        CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, tempResObj.getString("err_msg"));
                        customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                            @Override
                            public void okClicked() {
                                finish();
                            }
                        });
                        customInformationDialog.setCancelable(false);
                        customInformationDialog.show();
                    } else {
                        //show toast
                        Toast.makeText(this, tempResObj.getString("msg"), Toast.LENGTH_LONG).show();
                        finish();
                    }

                } else {
                    // For a non-ok reply, id "0" is handled like a trip that is already gone: the
                    // dialog closes, trip data is reset and the screen finishes. Any other id
                    // keeps the screen open with the reason dialog in its normal state.
                    if (tempResObj.getString("id").equals("0")) {
                        cancelReasonsDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                        cancelReasonsDialog.dismiss();
                        //show toast
                        Toast.makeText(this, tempResObj.getString("msg"), Toast.LENGTH_LONG).show();
                        Driver.TTransitInfo.resetTTransitInfo();
                        finish();
                    } else {
                        cancelReasonsDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                        Toast.makeText(this, tempResObj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                cancelReasonsDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getNullHttpResponse(String requestType) {
        // A null response puts the matching dialog back in its normal state so the driver can send
        // again. getmsg has no branch here, so the badge keeps its last value.
        if (requestType.equals("receivealarm")) {
            if (reachedTaxiDialog != null) {
                reachedTaxiDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
            }
        } else if (requestType.equals("cancelthistransit")) {
            cancelReasonsDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
        } else if (requestType.equals("passengerboarded")) {
            if (passengerBoardedDialog != null) {
                passengerBoardedDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
            }
        }
    }
    //endregion

    //region Receiver Function
    public class GPSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without the GPS_IS_ON extra counts as GPS off. Each such broadcast
                // opens a new dialog that can't be cancelled, and its OK runs the full switchOnGPS
                // check again.
                boolean isGPSON = intent.getBooleanExtra("GPS_IS_ON", false);
                if (!isGPSON) {
                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.intransit_gps_error));
                    customInformationDialog.setCancelable(false);
                    customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                        @Override
                        public void okClicked() {
                            switchOnGPS();
                        }
                    });
                    customInformationDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes push broadcasts by their integer status extra. Missing extras or malformed fields
     * throw inside the try block and are only logged, leaving the screen as it was.
     */
    public class FCMReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                int recievedIntCode = bundle.getInt("status");
                switch (recievedIntCode) {
                    case 1000://driver location
                        // The location arrives as "lat,lng" text. The old car marker is removed
                        // before the new one is added, so only one car marker exists; its icon is
                        // 46 dp and follows isNight.
                        String[] arr = bundle.getString("location").split(",");
                        LatLng ride_latlng = new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
                        MarkerOptions marker = new MarkerOptions();
                        marker.position(ride_latlng);

                        int height = convertDpToPixel(46);
                        int width = height;
                        if (isNight) {
                            marker.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("light_ding", width, height)));
                        } else {
                            marker.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("purple", width, height)));
                        }
                        if (driverCarMarker != null) {
                            driverCarMarker.remove();
                        }
                        driverCarMarker = googleMap.addMarker(marker);
                        break;
                    // Status codes 1 and 2 both just redraw the sheet from the current
                    // Driver.TTransitInfo values.
                    case 1:
                        updateUI();
                        break;
                    case 2:
                        updateUI();
                        break;
                    case 2000:
                        // An open or earlier dialog gets the text through receiveNewMsg. When none
                        // exists yet, a new dialog is created and shown without receiveNewMsg
                        // being called.
                        if (messageDialog != null) {
                            messageDialog.receiveNewMsg(bundle.getString("msg"));
                        } else {
                            messageDialog = new MessageDialog(InTransitActivity.this, InTransitActivity.this, getString(R.string.chat_header));
                        }
                        if (!messageDialog.isShowing()) {
                            messageDialog.show();
                        }
                        break;
                    case 4:
                        String repealer = Driver.TTransitInfo.repealer;
                        // A repealer starting with "P." is treated as a cancellation by the
                        // passenger: a sound plays, trip data is reset at once and again on OK,
                        // and the screen finishes only after OK. Any other value resets and
                        // finishes straight away.
                        if (repealer.startsWith("P.")) {
                            playSound();
                            CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.cancel_transit_by_passenger));
                            customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                                @Override
                                public void okClicked() {
                                    Driver.TTransitInfo.resetTTransitInfo();
                                    finish();
                                }
                            });
                            customInformationDialog.show();
                            Driver.TTransitInfo.resetTTransitInfo();
                        } else {
                            Driver.TTransitInfo.resetTTransitInfo();
                            finish();
                        }
                        break;
                    case 5:
                        // The server-pushed form of the few-minutes-left warning that the local
                        // countdown shows at 3 minutes.
                        CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.remained_time_str));
                        customInformationDialog.show();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //endregion

    //region permission and gps part
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // 34 is the request code used in requestPermissions. A grant starts the location service
        // and calls switchOnGPS again; a denial asks again only while Android would still show the
        // prompt (not after "don't ask again", which answers every request with a denial at once).
        switch (requestCode) {
            case 34: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ObnolixApplication application = (ObnolixApplication) getApplication();
                    // The app's location service starts only after this grant. The repeated
                    // switchOnGPS then goes on to the settings check, because checkPermissions now
                    // passes.
                    application.startLocationService();
                    switchOnGPS();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    switchOnGPS();
                }
                break;
            }
        }
    }

    public void switchOnGPS() {
        // Builds the client and both request objects again on every call, so each retry from a
        // dialog starts fresh. With permission it checks the device settings; without it, it asks
        // for the permission.
        mSettingsClient = LocationServices.getSettingsClient(this);
        createLocationRequest();
        buildLocationSettingsRequest();
        if (checkPermissions()) {
            startLocationUpdates();//opens popup of GPS
        } else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Both branches ask for fine location with request code 34, and the answer arrives in
        // onRequestPermissionsResult.
        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        // Despite its name, this only checks the device location settings. Success just logs.
        // RESOLUTION_REQUIRED opens the system dialog, whose result goes to onActivityResult;
        // SETTINGS_CHANGE_UNAVAILABLE shows a dialog and a toast with no retry. Other status codes
        // are ignored.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("locationgps", "All location settings are satisfied.");
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed settings check reports its status through ApiException, and the
                        // cast reads that status.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("locationgps", "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(InTransitActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("locationgps", "PendingIntent unable to execute request.");
                                    // Fallback for when the system resolution dialog can't be
                                    // started: a dialog that can't be cancelled, whose OK runs the
                                    // whole check again.
                                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.intransit_gps_error));
                                    customInformationDialog.setCancelable(false);
                                    customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                                        @Override
                                        public void okClicked() {
                                            switchOnGPS();
                                        }
                                    });
                                    customInformationDialog.show();
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.inadequet_gps_setting));
                                customInformationDialog.setCancelable(false);
                                customInformationDialog.show();
                                Toast.makeText(InTransitActivity.this, getString(R.string.inadequet_gps_setting), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // High accuracy is what makes the settings check require GPS-level location, not just
        // network location.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // setAlwaysShow marks location as required for the app to continue, and the system
        // settings dialog reflects that.
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    public boolean onLongClick(View v) {
        // Always returns true, so a long press is consumed and never also fires the click. While
        // the tutorial overlay is shown, nothing else happens.
        if (spotLight != null && spotLight.isShown()) {
            return true;
        }
        switch (v.getId()) {
            case R.id.getOnView:
                // Sends the request with no confirmation, so when the reply arrives
                // passengerBoardedDialog may be null or left over from an earlier tap; hence the
                // null checks in the response branches.
                httpHandler.passengerBoarded();
                break;
            case R.id.finishTransitBtn:
                finishTransitDialog = new FinishTransitDialog(InTransitActivity.this, InTransitActivity.this);
                finishTransitDialog.show();
                break;
            case R.id.reachView:
                httpHandler.reachedTaxi();
                break;
        }
        return true;
    }

    //endregion

    void updateUI() {
        // Redraws the sheet from Driver.TTransitInfo. Status 1 shows the arrive and board buttons
        // and the cancel button; status 2 shows the finish button and received price and starts
        // the countdown; status 3 and any other value change nothing.
        if (finishTransitDialog != null) {
            finishTransitDialog.refreshUI();
        }
        srcTxt.setText(Driver.TTransitInfo.src_title);
        dstTxt.setText(Driver.TTransitInfo.dst_title);
        if (Driver.TTransitInfo.dst2_coord.equals("") || Driver.TTransitInfo.dst2_coord.equals("0.0")||Driver.TTransitInfo.dst2_coord.equals("0,0")) {
            dst2Layout.setVisibility(View.GONE);
        } else {
            dst2Layout.setVisibility(View.VISIBLE);
            dst2Txt.setText(Driver.TTransitInfo.dst2_title);
        }
        nameTxt.setText(Driver.TTransitInfo.passenger_name);
        // A returned value of 0 hides the return row, and any other value shows it with the have
        // string.
        if (Driver.TTransitInfo.returned == 0) {
            returnLayout.setVisibility(View.GONE);
        } else {
            returnLayout.setVisibility(View.VISIBLE);
            returnTxt.setText(getString(R.string.have));
        }

        if (Driver.TTransitInfo.pause_minutes == 0) {
            minLayout.setVisibility(View.GONE);
        } else {
            minLayout.setVisibility(View.VISIBLE);
            // For example, 10 pause minutes with in_order 1 shows the pause_inoder title and "10 "
            // + minute + " " + in_city_inorder_str; with in_order 0 the title is pause_min and
            // nothing is added after the minute word.
            if (Driver.TTransitInfo.in_order == 1) {
                minTitleTxt.setText(getString(R.string.pause_inoder));
            } else {
                minTitleTxt.setText(getString(R.string.pause_min));
            }
            String in_order_str = "";
            if (Driver.TTransitInfo.in_order == 1) {
                in_order_str = " " + getString(R.string.in_city_inorder_str);
            }
            minTxt.setText(Driver.TTransitInfo.pause_minutes + " " + getString(R.string.minute) + in_order_str);
        }
        String priceStr;
        // A positive subseed is shown after the price; for example, price 50000 and subseed 5000
        // give "50000 + 5000 " followed by toman_str.
        if (Driver.TTransitInfo.subseed > 0) {
            priceStr = Driver.TTransitInfo.price + " + " + Driver.TTransitInfo.subseed + " " + getString(R.string.toman_str);
        } else {
            priceStr = Driver.TTransitInfo.price + " " + getString(R.string.toman_str);
        }
        priceTxt.setText(priceStr);
        recievedPriceTxt.setText(Driver.TTransitInfo.p_price + " " + getString(R.string.toman_str));
        switch (Driver.TTransitInfo.status) {
            case 1:
                twoBtnsLayout.setVisibility(View.VISIBLE);
                cancelTransitBtn.setVisibility(View.VISIBLE);
                finishTransitBtn.setVisibility(View.GONE);
                transitPriceLayout.setVisibility(View.VISIBLE);
                recievedPriceLayout.setVisibility(View.GONE);
                remainedInorderTimeLayout.setVisibility(View.GONE);
                break;
            case 2:
                twoBtnsLayout.setVisibility(View.GONE);
                cancelTransitBtn.setVisibility(View.GONE);
                startRemainedInorderTimer();
                chatLayout.setClickable(true);
                callLayout.setClickable(true);
                msgCountTxt.setVisibility(View.INVISIBLE);
                finishTransitBtn.setVisibility(View.VISIBLE);
                transitPriceLayout.setVisibility(View.VISIBLE);
                recievedPriceLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // Only a cancelled system location dialog is handled, with a retry dialog that
                // can't be cancelled. Accepting it needs no further action here.
                if (resultCode == Activity.RESULT_CANCELED) {
                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.intransit_gps_error));
                    customInformationDialog.setCancelable(false);
                    customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                        @Override
                        public void okClicked() {
                            switchOnGPS();
                        }
                    });
                    customInformationDialog.show();
                }
                break;
            default:
                break;
        }
    }

    public void callToSupport(View view) {
        YesNoDialog yesNoDialog = new YesNoDialog(this, getString(R.string.ask_call_to_support));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                // Opens the dialer with the fixed support number, on the same confirm-then-dial
                // pattern as callToPassenger.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + "02155501234"));
                startActivity(callIntent);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {

            }
        });
        yesNoDialog.show();
    }

    void startRemainedInorderTimer() {
        // Negative values are clamped to 0 before being shown. The timer starts only when in_order
        // is 1 and no countdown is running. The first tick comes after 60 s, and each tick removes
        // one minute. For example, starting at 5, the warning appears after 2 minutes at 3, the
        // value reaches 0 after 5 minutes, and the next tick stops the timer.
        if (Driver.TTransitInfo.remainedInorderTime < 0) {
            Driver.TTransitInfo.remainedInorderTime = 0;
        }
        remainedInorderTimeTxt.setText(String.valueOf(Driver.TTransitInfo.remainedInorderTime) + " " + getString(R.string.minute));
        if (Driver.TTransitInfo.in_order == 1 && !timerIsrunning) {
            remainedInorderTimeLayout.setVisibility(View.VISIBLE);
            timerIsrunning = true;
            // A cancelled java.util.Timer can't be scheduled again, so every start creates a new
            // Timer and TimerTask.
            timer = new Timer();
            scanTask = new TimerTask() {
                @Override
                public void run() {
                    inorderTimehandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Driver.TTransitInfo.remainedInorderTime > 0) {
                                Driver.TTransitInfo.remainedInorderTime--;
                                remainedInorderTimeTxt.setText(String.valueOf(Driver.TTransitInfo.remainedInorderTime) + " " + getString(R.string.minute));
                                if (Driver.TTransitInfo.remainedInorderTime == 3) {
                                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(InTransitActivity.this, getString(R.string.remained_time_str));
                                    customInformationDialog.show();
                                }
                            } else {//finish inorder timer
                                remainedInorderTimeTxt.setText("0 " + getString(R.string.minute));
                                cancelInorderTimer();
                            }
                        }
                    });
                }
            };
            timer.schedule(scanTask, 60000, 60000);
        }
    }

    void cancelInorderTimer() {
        // The flag check lets onDestroy call this safely even if no countdown was ever started.
        if (timer != null && timerIsrunning) {
            timer.cancel();
            timerIsrunning = false;
        }
    }

    void playSound() {
        // Each call releases the previous MediaPlayer and creates a new one. onDestroy stops and
        // releases the last one.
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(this, R.raw.dingsound);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to absolute volume index 10 with no flags, so the system shows no
        // volume UI, and then vibrates for 500 ms alongside the sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        mp.start();
    }

    /**
     * Shows a spotlight overlay on one view. Tapping it opens the next step in a fixed order:
     * fulscreenImg, then navigatorLayout, reachView and getOnView, and the chain stops there. An
     * IllegalStateException from building or showing the overlay is logged and the step is
     * skipped.
     */
    private void showIntro(View view, String usageId, String heading, String message) {
        try {
            {
                spotLight = new SpotlightView.Builder(this)
                        .introAnimationDuration(400)
                        .enableRevealAnimation(false)
                        .performClick(true)
                        .fadeinTextDuration(200)
                        .setTypeface(Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum).ttf"))
                        .headingTvColor(Color.parseColor("#FFFFFF"))
                        .headingTvSize(16)
                        .headingTvText(heading)
                        .subHeadingTvColor(Color.parseColor("#ffffff"))
                        .subHeadingTvSize(14)
                        .subHeadingTvText(message)
                        .maskColor(Color.parseColor("#dc000000"))
                        .target(view)
                        .lineAnimDuration(200)
                        .lineAndArcColor(Color.parseColor("#0fbbcf"))
                        .dismissOnTouch(true)
                        .dismissOnBackPress(true)
                        .enableDismissAfterShown(false)
                        .usageId(usageId)
                        .setListener(new SpotlightListener() {
                            @Override
                            public void onUserClicked(String usageId) {
                                if (usageId.equals("fulscreenImg")) {
                                    showIntro(findViewById(R.id.navigatorLayout), "navigatorLayout", getString(R.string.navigation_str), getString(R.string.navigator_intro_str));
                                } else if (usageId.equals("navigatorLayout")) {
                                    showIntro(findViewById(R.id.reachView), "reachView", getString(R.string.achive_alarm), getString(R.string.arrived_intro_str));
                                } else if (usageId.equals("reachView")) {
                                    showIntro(findViewById(R.id.getOnView), "getOnView", getString(R.string.getting_on), getString(R.string.geton_intro_str));
                                }
                            }
                        })
                        .show();
            }
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", e.toString());
        }
    }
}
