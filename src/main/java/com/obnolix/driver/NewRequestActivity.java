/*
 * Shows an incoming trip offer full-screen, even over the lock screen, with a sound, a vibration,
 * a shrinking countdown bar and a map of the trip route and the approach route to pickup. The
 * intent extra "newTransitObjectInfo" holds a JSON array of trips. The first trip is shown at
 * start, and when there are several a horizontal list lets the driver pick one. Accepting posts
 * the trip id to the server, and an ok reply copies the trip into the static Driver.TTransitInfo
 * holder before the home screen opens. When the countdown runs out or back is pressed, a reject
 * dialog opens; confirming it sends a reason and records the id. transitInfoObject is the shared
 * current trip that setRequestedTransit, putMarkersOnMap and the accept request all read.
 */
package com.obnolix.driver;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.MiddleItemFinder;
import com.obnolix.driver.adapter.NewTripsAdapter;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.obnolix.driver.custom.RejectRequestDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.squareup.okhttp.RequestBody;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewRequestActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface,
        OnMapReadyCallback, NewTripsAdapter.AcceptTripListener {

    /**
     * Trip now on screen; replaced when the list scrolls or the adapter accepts an item, and read
     * by setRequestedTransit.
     */
    JSONObject transitInfoObject;
    String transitId;
    /**
     * Every offered trip from the intent; removeNotExistTripFromList rebuilds it without trips the
     * server reports as gone.
     */
    JSONArray tripsList;
    int screenWidth;
    /**
     * Seconds left before the reject dialog opens; decremented once a second by the task built in
     * startTimer.
     */
    int requestTimeOffset;

    /**
     * Countdown timer; cancelled before a restart and in onDestroy so it cannot open the dialog on
     * a dead activity.
     */
    Timer timer;
    TimerTask scanTask;

    MediaPlayer mp;

    HttpHandler httpHandler;

    GoogleMap googleMap;

    SupportMapFragment mapFragment;

    Polyline polyline;
    List<LatLng> polyLineList;
    Marker dstMarker;
    Marker dst2Marker;

    Polyline srcPolyline;
    List<LatLng> srcPolyLineList;
    Marker srcMarker;
    Marker pickupMarker;

    /**
     * Markers added since the last reset; putMarkersOnMap fits the camera to their positions, so
     * callers replace the list before redrawing.
     */
    List<Marker> markersList = new ArrayList<>();
    Boolean isNight;

    View progressView;
    SpinKitView acceptLoading;

    /**
     * Countdown length in seconds. setRequestedTransit overwrites it before onCreate uses it, with
     * the trip's "wait" times the trip count: a wait of 20 with 3 trips gives 60.
     */
    int wait = 30;
    int viewWidth;
    int fraction;
    /**
     * A third of the screen width; reduceProgressBar uses it as the step between its two colour
     * changes.
     */
    int fraction3ViewWidth;
    int endWidth;

    TextView srcTxt, dstTxt, dst2Txt, priceTxt;
    TextView minTxt, minTitleTxt, returnTxt;
    Button acceptTransitBtn;

    LinearLayout returnLayout, dst2Layout, topLayout;
    LinearLayout priceLayout, minLayout;
    RecyclerView newTripsRV;
    NewTripsAdapter newTripsAdapter;

    String srcLatLng, dstLatLng, dst2LatLng;
    RejectRequestDialog rejectRequestDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static references set in onCreate, so the holder no longer reports this
        // screen as open.
        Driver.TTransitInfo.requestActivity = null;
        Driver.TTransitInfo.isInNewRequestActivity = false;
        Driver.TTransitInfo.rejectDialogIsOpen = false;
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        if (handler != null) {
            // handler is never assigned inside this class; when other code has set it, it receives
            // message 1 on teardown.
            handler.sendEmptyMessage(1);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    Handler Timehandler = new Handler();
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObnolixApplication app = ((ObnolixApplication) getApplication());
        app.changeLanguage(this);
        setContentView(R.layout.new_request);

        // Registers this instance in the static holder; onDestroy clears these same three fields.
        Driver.TTransitInfo.requestActivity = this;
        Driver.TTransitInfo.isInNewRequestActivity = true;
        Driver.TTransitInfo.rejectDialogIsOpen = false;
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        // Lets the offer appear over the lock screen and keeps the display awake while it is
        // shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        turnOnScreen();
        playSound();

        polyLineList = new ArrayList<>();
        srcPolyLineList = new ArrayList<>();
        httpHandler = new HttpHandler(this, this);

        returnTxt = (TextView) findViewById(R.id.returnTxt);

        returnLayout = (LinearLayout) findViewById(R.id.returnLayout);
        dst2Layout = (LinearLayout) findViewById(R.id.dst2Layout);
        progressView = (View) findViewById(R.id.progressView);
        acceptLoading = (SpinKitView) findViewById(R.id.acceptLoading);
        minLayout = (LinearLayout) findViewById(R.id.minLayout);

        priceTxt = (TextView) findViewById(R.id.priceTxt);
        srcTxt = (TextView) findViewById(R.id.srcTxt);
        dstTxt = (TextView) findViewById(R.id.dstTxt);
        dst2Txt = (TextView) findViewById(R.id.dst2Txt);
        minTxt = (TextView) findViewById(R.id.minTxt);
        minTitleTxt = (TextView) findViewById(R.id.minTitleTxt);
        acceptTransitBtn = (Button) findViewById(R.id.acceptTransitBtn);
        newTripsRV = (RecyclerView) findViewById(R.id.newTripsRV);
        priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);

        dstTxt.setSelected(true);
        srcTxt.setSelected(true);
        dst2Txt.setSelected(true);

        // Any JSONException in this block skips everything after it, including the map, the
        // countdown bar and the timer.
        try {
            String tripsJson = getIntent().getExtras().getString("newTransitObjectInfo");
            tripsList = new JSONArray(tripsJson);
            // The first trip is the one shown until the driver scrolls the list.
            transitInfoObject = tripsList.getJSONObject(0);

            // set data
            setRequestedTransit(false);

            // With more than one trip the carousel replaces the single accept button; with exactly
            // one, the plain layout is shown.
            if (tripsList.length() > 1) {
                setDataInRecyclerView();
            } else {
                acceptTransitBtn.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                priceLayout.setVisibility(View.VISIBLE);
                newTripsRV.setVisibility(View.GONE);
            }

            // calc progressbar params
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            viewWidth = displaymetrics.widthPixels;

            screenWidth = viewWidth;
            // With a 1080 px wide screen and wait 30: fraction 36, endWidth 1044 and
            // fraction3ViewWidth 360.
            fraction = viewWidth / wait;
            endWidth = viewWidth - fraction;
            fraction3ViewWidth = viewWidth / 3;

            // When auto-accept is set, no countdown runs and the accept request fires by itself
            // after a random delay.
            boolean autoAccept = SharedPreferencesManager.read("AutoAccept", false);
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map loads asynchronously; onMapReady draws the markers and routes once it is
            // ready.
            mapFragment.getMapAsync(this);

            if (autoAccept) {
                acceptTransitBtn.setVisibility(View.INVISIBLE);
                acceptLoading.setVisibility(View.VISIBLE);
                Random rand = new Random();
                // nextInt(2500) + 500 gives a delay from 500 to 2999 ms, so the accept does not
                // fire at the same instant on every offer.
                int openDialogWait = rand.nextInt(3000 - 500) + 500;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        acceptRequestclicked(acceptTransitBtn);
                    }
                }, openDialogWait);
            } else { // reduce progress bar
                // The bar and the timer both run for wait seconds, so the bar empties just as the
                // reject dialog opens.
                reduceProgressBar();

                // Start Timer (to open Reasons Dialog)
                startTimer(wait);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs outside the try above, so it still happens when the trip JSON fails to parse.
        ObnolixApplication application = (ObnolixApplication) getApplication();
        try {
            application.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the multi-trip layout and keeps the shown trip in step with the card that snaps
     * to the middle of the list.
     */
    void setDataInRecyclerView() {
        acceptTransitBtn.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        priceLayout.setVisibility(View.GONE);
        newTripsRV.setVisibility(View.VISIBLE);

        newTripsAdapter = new NewTripsAdapter(this, tripsList, this);
        // Horizontal with reverseLayout true, so the first trip sits at the end edge and later
        // trips extend from there.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        newTripsRV.setLayoutManager(layoutManager);
        newTripsRV.setAdapter(newTripsAdapter);

        // Snapping makes every fling settle on one card, which is the card the middle-item
        // callback reports.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(newTripsRV);

        MiddleItemFinder.MiddleItemCallback middleItemCallback = new MiddleItemFinder.MiddleItemCallback() {
            @Override
            public void scrollFinished(int middleElement) {
                try {
                    Log.e("middleElement", middleElement + "");
                    // The reported index is used directly as a position in tripsList, so it must
                    // match the adapter's ordering.
                    transitInfoObject = tripsList.getJSONObject(middleElement);

                    // set data
                    setRequestedTransit(false);
                    // The map may not be ready yet; markersList is reset so the camera bounds
                    // cover only the newly selected trip.
                    if (googleMap != null) {
                        markersList = new ArrayList<>();
                        putMarkersOnMap();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        newTripsRV.addOnScrollListener(
                new MiddleItemFinder(this, (LinearLayoutManager) layoutManager, middleItemCallback, 0));

    }

    void playSound() {
        // mp is kept in a field so onDestroy and the accept path can stop it.
        mp = MediaPlayer.create(this, R.raw.dingsound);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sets the music stream to level 10 with no UI flags, then vibrates for 500 ms before the
        // sound starts.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        mp.start();
    }

    /**
     * Works in two modes. With false it fills the views and rebuilds both route lists from the
     * current trip. With true it copies the trip into Driver.TTransitInfo with status 1, stops the
     * sound, clears the rejected ids, opens HomeActivity and finishes.
     */
    private void setRequestedTransit(boolean isAccept) {
        try {
            // New lists on each call, so points of a previously shown trip are not mixed into this
            // one.
            polyLineList = new ArrayList<>();
            srcPolyLineList = new ArrayList<>();
            // Each get call throws JSONException when its key is missing; the catch then skips the
            // rest, but fields read before that point already hold the new trip's values.
            srcLatLng = transitInfoObject.getString("src");
            dstLatLng = transitInfoObject.getString("dst");
            dst2LatLng = transitInfoObject.getString("two_dst");
            String src_title = transitInfoObject.getString("src_title");
            String dst_title = transitInfoObject.getString("dst_title");
            String dst2_title = transitInfoObject.getString("two_dst_title");
            String price = transitInfoObject.getString("price");
            String p_price = transitInfoObject.getString("p_price");
            int returned = transitInfoObject.getInt("returned");
            int in_order = transitInfoObject.getInt("in_order");
            String passenger_name = transitInfoObject.getString("passenger_name");
            String passenger_tel = transitInfoObject.getString("passenger_tel");
            int pause_minutes = transitInfoObject.getInt("pause_minutes");
            int payment_mode = transitInfoObject.getInt("payment_mode");
            int subseed = transitInfoObject.getInt("sub_seed");

            wait = transitInfoObject.getInt("wait") * tripsList.length();
            transitId = transitInfoObject.getString("id");
            if (!isAccept) {
                srcTxt.setText(src_title);
                dstTxt.setText(dst_title);

                // The second destination counts as absent when it is empty, "0.0" or "0,0";
                // addMarkerOnMap checks the same values.
                if (dst2LatLng.equals("") || dst2LatLng.equals("0.0") || dst2LatLng.equals("0,0")) {
                    dst2Layout.setVisibility(View.GONE);
                } else {
                    dst2Layout.setVisibility(View.VISIBLE);
                    dst2Txt.setText(dst2_title);
                }

                if (returned == 0) {
                    returnLayout.setVisibility(View.GONE);
                } else {
                    returnLayout.setVisibility(View.VISIBLE);
                    returnTxt.setText(getString(R.string.have));
                }

                if (pause_minutes == 0) {
                    minLayout.setVisibility(View.GONE);
                } else {
                    minLayout.setVisibility(View.VISIBLE);
                    if (in_order == 1) {
                        minTitleTxt.setText(getString(R.string.pause_inoder));
                    } else {
                        minTitleTxt.setText(getString(R.string.pause_min));
                    }
                    minTxt.setText(pause_minutes + " " + getString(R.string.minute));
                }

                String serviceCost;
                // A price of "25000" with sub_seed 5000 gives "25000 + 5000 " followed by the
                // currency and gift strings, then the service-type suffix chosen by in_order.
                if (subseed > 0) {
                    serviceCost = price + " + " + subseed + " " + getString(R.string.toman_str) + " " + getString(R.string.gift_str);
                } else {
                    serviceCost = price + " " + getString(R.string.toman_str);
                }
                if (in_order == 1) {
                    serviceCost += " " + getString(R.string.inorderservice);
                } else {
                    serviceCost += " " + getString(R.string.dingservice);
                }
                priceTxt.setText(serviceCost);

                JSONObject stepsObject = transitInfoObject.getJSONObject("steps");
                JSONArray legsArray = stepsObject.getJSONArray("legs");
                // Every leg holds a "lat,lng" string; the points of "steps" form the trip route,
                // and those of "to_src" below form the route to pickup.
                for (int i = 0; i < legsArray.length(); i++) {
                    JSONObject objectInArray = legsArray.getJSONObject(i);
                    String[] coord = objectInArray.getString("latlng").split(",");
                    polyLineList.add(new LatLng(Double.parseDouble(coord[0]), Double.parseDouble(coord[1])));
                }

                JSONObject srcStepsObject = transitInfoObject.getJSONObject("to_src");
                JSONArray srcLegsArray = srcStepsObject.getJSONArray("legs");
                for (int i = 0; i < srcLegsArray.length(); i++) {
                    JSONObject objectInArray = srcLegsArray.getJSONObject(i);
                    String[] coord = objectInArray.getString("latlng").split(",");
                    srcPolyLineList.add(new LatLng(Double.parseDouble(coord[0]), Double.parseDouble(coord[1])));
                }
            } else {
                // Only the accept path fills the static holder that the home screen works from;
                // price, p_price and id go through Integer.parseInt.
                Driver.TTransitInfo.passenger_tel = passenger_tel;
                Driver.TTransitInfo.passenger_name = passenger_name;
                Driver.TTransitInfo.p_price = Integer.parseInt(p_price);
                Driver.TTransitInfo.price = Integer.parseInt(price);
                Driver.TTransitInfo.id = Integer.parseInt(transitId);
                Driver.TTransitInfo.pause_minutes = pause_minutes;
                Driver.TTransitInfo.returned = returned;
                Driver.TTransitInfo.payment_mode = payment_mode;
                Driver.TTransitInfo.in_order = in_order;
                Driver.TTransitInfo.src_coord = srcLatLng;
                Driver.TTransitInfo.dst_coord = dstLatLng;
                Driver.TTransitInfo.dst2_coord = dst2LatLng;
                Driver.TTransitInfo.src_title = src_title;
                Driver.TTransitInfo.dst_title = dst_title;
                Driver.TTransitInfo.dst2_title = dst2_title;
                Driver.TTransitInfo.subseed = subseed;
                Driver.TTransitInfo.status = 1;
                if (mp != null) {
                    mp.stop();
                }
                // After an accept, the list of ids this driver rejected is emptied.
                SharedPreferencesManager.write("rejected_transitIds", "");
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Map index 2 hides the base map and draws 256 px tiles from a URL template instead.
        if (SharedPreferencesManager.readActiveMapIndex() == 2) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

            UrlTileProvider tileProvider = new UrlTileProvider(256, 256)
            {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z)
                {
                    // Placeholders are swapped for tile coordinates: x=3, y=5, z=4 replaces %x%
                    // with 3, %y% with 5 and %z% with 4.
                    String s= ConstantsURL.TILE_MAP_URL_FORMAT.replaceAll("%x%",x+"").replaceAll("%y%",y+"").replaceAll("%z%",z+"");
                    try
                    {
                        return new URL(s);
                    }
                    catch (MalformedURLException e)
                    {
                        // A template that does not form a URL is turned into an AssertionError
                        // rather than a skipped tile.
                        throw new AssertionError(e);
                    }

                }
            };
            googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }

        // Stored before putMarkersOnMap runs, since that method and addMarkerOnMap draw through
        // this field.
        this.googleMap = googleMap;
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        // The my-location layer is turned on only when fine location is granted, because the maps
        // library requires that permission.
        if (checkPermissions()) {
            googleMap.setMyLocationEnabled(true);
        }
        changeMapStyle(googleMap);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Draws the trip a second time 2 s later. The period is 2 s, but the posted runnable
        // cancels the timer after its first run, so the redraw happens only once. This local timer
        // is separate from the countdown field.
        final Timer timer = new Timer();
        // timer and timerTask to draw route on googleMap
        final Handler TimehandlerMap = new Handler();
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

        // Reset before the first draw so that the bounds contain only this trip's markers.
        markersList = new ArrayList<>();
        putMarkersOnMap();
    }

    /**
     * Each call replaces the three markers, the pickup marker and both polylines. It then fits
     * the camera to every marker collected in markersList. Callers reset markersList first, so the
     * bounds cover only the current trip.
     */
    void putMarkersOnMap() {
        // addMarkerOnMap returns null for a blank or zero coordinate, so a marker field may stay
        // null; the next call then just adds.
        if (dstMarker == null) {
            dstMarker = addMarkerOnMap(dstLatLng, "dst_marker");
        } else {
            dstMarker.remove();
            dstMarker = null;
            dstMarker = addMarkerOnMap(dstLatLng, "dst_marker");
        }

        if (dst2Marker == null) {
            dst2Marker = addMarkerOnMap(dst2LatLng, "dst2_marker");
        } else {
            dst2Marker.remove();
            dst2Marker = null;
            dst2Marker = addMarkerOnMap(dst2LatLng, "dst2_marker");
        }

        if (srcMarker == null) {
            srcMarker = addMarkerOnMap(srcLatLng, "src_marker");
        } else {
            srcMarker.remove();
            srcMarker = null;
            srcMarker = addMarkerOnMap(srcLatLng, "src_marker");
        }

        //// put polyline on map
        {
            if (polyline != null) {
                polyline.remove();
            }

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(getResources().getColor(R.color.light_blue_800));
            // pxToDp divides by density: 50 at density 2.0 gives a width of 25.
            polylineOptions.width(pxToDp(50));
            polylineOptions.startCap(new SquareCap());
            polylineOptions.endCap(new SquareCap());
            polylineOptions.jointType(JointType.ROUND);
            polylineOptions.addAll(polyLineList);

            polyline = googleMap.addPolyline(polylineOptions);
        }
        //// put polyline on map
        {
            if (srcPolyline != null) {
                srcPolyline.remove();
            }

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(getResources().getColor(R.color.orange_600));
            polylineOptions.width(pxToDp(50));
            polylineOptions.startCap(new SquareCap());
            polylineOptions.endCap(new SquareCap());
            polylineOptions.jointType(JointType.ROUND);
            polylineOptions.addAll(srcPolyLineList);

            srcPolyline = googleMap.addPolyline(polylineOptions);
        }

        if (pickupMarker != null) {
            pickupMarker.remove();
        }
        // The pickup marker goes on the first point of the approach route and is included in the
        // camera bounds.
        if (srcPolyLineList.size() > 0) {
            LatLng pedLocation = srcPolyLineList.get(0);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(pedLocation);
            int iconSize = convertDpToPixel(42);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("purple", iconSize, iconSize)));
            pickupMarker = googleMap.addMarker(markerOptions);
            markersList.add(pickupMarker);
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markersList) {
            builder.include(marker.getPosition());
        }
        // build() needs at least one included point, so at least one marker must have been added
        // since markersList was reset.
        LatLngBounds bounds = builder.build();
        // 96 dp of padding keeps the 96 dp marker icons inside the view after the camera fits the
        // bounds.
        int padding = convertDpToPixel(96);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.moveCamera(cu);

    }

    /**
     * Divides pixels by the system display density, e.g. 50 px at density 3.0 gives 16 after
     * truncation.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Turns half the straight-line distance, in whole kilometres, into a zoom level clamped to the
     * range 10 to 15. For points 10 km apart: half is 5 km, so 17 - 7 = 10, minus 1 gives 9, which
     * is not below 9, plus 1 gives 10. Points 0 km apart give 15.
     */
    long calculateDistanceBetween2Points(double lat1, double lng1, double lat2, double lng2) {
        int zoomDistance = 17;
        Location loc1 = new Location("s");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);

        Location loc2 = new Location("e");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);

        float halfDistanceInMeters = loc1.distanceTo(loc2) / 2;
        long distanceInMeters = Math.round(halfDistanceInMeters);
        long distanceKM = distanceInMeters / 1000;

        zoomDistance = (int) (zoomDistance - (2 + distanceKM));
        zoomDistance--;
        if (zoomDistance < 9) {
            zoomDistance = 9;
        }
        zoomDistance++;

        return zoomDistance;
    }

    /**
     * Parses "lat,lng", draws a 96 dp icon looked up by drawable name and records the marker for
     * the camera bounds. Returns null, adding nothing, for null, blank, "0,0", "0.0" or text
     * without a comma.
     */
    Marker addMarkerOnMap(String latlngVal, String markerIconName) {
        Marker marker = null;
        int iconSize = convertDpToPixel(96);
        if (latlngVal != null && !latlngVal.equals("0,0") && !latlngVal.trim().equals("") && !latlngVal.equals("0.0") && latlngVal.contains(",")) {
            String[] latlng = latlngVal.split(",");
            LatLng pedLocation = new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
            MarkerOptions markerOptions = new MarkerOptions().position(pedLocation);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons(markerIconName, iconSize, iconSize)));
            marker = googleMap.addMarker(markerOptions);
            markersList.add(marker);
        }
        return marker;
    }

    /**
     * Scales by densityDpi / 160 and rounds: 42 dp at 480 dpi gives 126 px.
     */
    int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        // The icon is looked up by drawable name at runtime, so iconName must match a drawable
        // resource in this package.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getPackageName()));
        // The last argument false turns off filtering when scaling the bitmap.
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    void changeMapStyle(GoogleMap googleMap) {
        // isNight is set to false just before the check, so the day style is the one loaded.
        isNight = false;
        if (isNight) { // night
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.night));
        } else { // day
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.daystyle));
        }
    }

    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location counts; coarse location alone returns false.
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    // reduce progress bar
    void reduceProgressBar() {
        // Animates the bar width from the full screen width down to 0 over wait seconds.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(viewWidth, 0);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                layoutParams.width = animatedValue;
                progressView.setLayoutParams(layoutParams);

                // With a 1080 px screen and a 360 px third, widths from 361 to 720 get the first
                // colour and 360 or less the second. Above 720 the bar keeps its layout colour.
                if (animatedValue <= screenWidth - (fraction3ViewWidth) && animatedValue > screenWidth - (fraction3ViewWidth * 2)) {
                    progressView.setBackgroundColor(Color.parseColor("#FF8F00"));
                } else if (animatedValue <= screenWidth - (fraction3ViewWidth * 2)) {
                    progressView.setBackgroundColor(Color.parseColor("#FF3D00"));
                }

            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.setDuration((wait * 1000));
        valueAnimator.start();
    }

    private void turnOnScreen() {
        // API 27 and above has an activity method for waking the screen; older versions need the
        // window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    /**
     * Used by the button, by auto-accept and by acceptTrip. It hides the given view, shows the
     * spinner and posts the stored credentials and the current transitId as a multipart form. The
     * "acceptatransit" tag is what getHttpResponse matches on.
     */
    public void acceptRequestclicked(View v) {

        v.setVisibility(View.INVISIBLE);
        acceptLoading.setVisibility(View.VISIBLE);
        String Username = SharedPreferencesManager.read("USERNAME", "");
        String Password = SharedPreferencesManager.read("PASSWORD", "");
        RequestBody body = new com.squareup.okhttp.MultipartBuilder()
                .type(com.squareup.okhttp.MultipartBuilder.FORM)
                .addFormDataPart("tel", Username)
                .addFormDataPart("password", Password)
                .addFormDataPart("action", "acceptThisTrip")
                .addFormDataPart("trip_id", transitId)
                .build();

        httpHandler.sendRequest("acceptatransit", ConstantsURL.acceptNewTrip, body);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that Calligraphy fonts apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getHttpResponse(String httpWork, String response) {
        if (httpWork.equals("acceptatransit")) {
            JSONObject reader = null;
            try {
                // Replies that are not a JSON object are ignored for this request.
                Object json = new JSONTokener(response).nextValue();
                if (json instanceof JSONObject) {
                    reader = new JSONObject(response);
                } else {
                    return;
                }
                if (reader.getString("status").equals("ok")) {
                    // "ok" with a non-empty err_msg shows that message in a dialog that cannot be
                    // cancelled, and pressing OK closes the offer. "ok" with an empty err_msg
                    // completes the accept.
                    if (!reader.getString("err_msg").equals("")) {
                        CustomInformationDialog customInformationDialog = new CustomInformationDialog(this, reader.getString("err_msg"));
                        customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                            @Override
                            public void okClicked() {
                                finish();
                            }
                        });
                        customInformationDialog.setCancelable(false);
                        customInformationDialog.show();
                    } else {
                        setRequestedTransit(true);
                        Toast.makeText(this, reader.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } else if (reader.getString("status").equals("error")) {

                    acceptTransitBtn.setVisibility(View.VISIBLE);
                    acceptLoading.setVisibility(View.GONE);

                    // On "error" the holder is reset. With other trips still offered, the failed
                    // one is dropped and the carousel returns; with a single trip the screen
                    // closes.
                    Driver.TTransitInfo.resetTTransitInfo();
                    Toast.makeText(this, reader.getString("msg"), Toast.LENGTH_LONG).show();

                    if (tripsList.length() > 1) {
                        removeNotExistTripFromList(transitId);
                        acceptTransitBtn.setVisibility(View.GONE);
                        topLayout.setVisibility(View.GONE);
                        priceLayout.setVisibility(View.GONE);
                        newTripsRV.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            } catch (JSONException e) {
                if (httpWork.equals("acceptatransit")) {
                    acceptTransitBtn.setVisibility(View.VISIBLE);
                    acceptLoading.setVisibility(View.GONE);
                }
                Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void getNullHttpResponse(String httpWork) {
        // Only the accept request restores its button and spinner; the connectivity toast shows
        // for any tag.
        if (httpWork.equals("acceptatransit")) {
            acceptTransitBtn.setVisibility(View.VISIBLE);
            acceptLoading.setVisibility(View.GONE);
        }
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it opens the reject dialog, which the driver may cancel.
        openRejectDialog(true);
    }

    /**
     * The dialog is built once, and later calls only change whether it can be cancelled. On
     * confirm, the reason is sent with the current transitId, and the id is added to a
     * space-separated preference list: "" becomes " 12", then " 12 15".
     */
    void openRejectDialog(boolean isCancelable) {
        if (rejectRequestDialog == null) {
            rejectRequestDialog = new RejectRequestDialog(this, transitId, isCancelable);
            rejectRequestDialog.setOnVerifiedClicked(new RejectRequestDialog.RejectReasonInterface() {
                @Override
                public void verifiedClicked(String reason) {
                    httpHandler.sendRejectTransitReason(reason, transitId);
                    String rejectedTransitIdsStr = SharedPreferencesManager.read("rejected_transitIds", "");
                    SharedPreferencesManager.write("rejected_transitIds", rejectedTransitIdsStr + " " + transitId);
                    rejectRequestDialog.dismiss();
                    finish();
                }
            });
        } else {
            rejectRequestDialog.setDialogCancelable(isCancelable);
        }
        // Avoids showing the dialog over an activity that is already finishing.
        if (!isFinishing()) {
            rejectRequestDialog.show();
        }
    }

    /**
     * Starts a one-second countdown from requestTimeOffset after cancelling any earlier one. With
     * 30 the reject dialog opens, not cancellable, about 30 s later.
     */
    void startTimer(int requestTimeOffset) {
        if (timer != null) {
            timer.cancel();
        }
        this.requestTimeOffset = requestTimeOffset;
        timer = new Timer();
        scanTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread; posting to Timehandler moves the
                // decrement and the dialog onto the thread that built the activity.
                Timehandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NewRequestActivity.this.requestTimeOffset--;
                        if (NewRequestActivity.this.requestTimeOffset == 0) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            openRejectDialog(false);
                        }
                    }
                });
            }
        };
        timer.schedule(scanTask, 1000, 1000);
    }

    @Override
    public void acceptTrip(JSONObject item) {
        transitInfoObject = item;
        // set data
        setRequestedTransit(false);
        if (googleMap != null) {
            markersList = new ArrayList<>();
            putMarkersOnMap();
        }

        acceptTransitBtn.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        priceLayout.setVisibility(View.VISIBLE);
        newTripsRV.setVisibility(View.GONE);

        acceptRequestclicked(acceptTransitBtn);
    }

    /**
     * The adapter drops the trip from its own data first; then tripsList is rebuilt without every
     * entry whose id matches. If reading fails, tripsList keeps its old contents.
     */
    void removeNotExistTripFromList(String transitId) {
        newTripsAdapter.removeNotExistTripFromList(transitId);

        try {
            JSONArray neltripsList = new JSONArray();
            for (int i = 0; i < tripsList.length(); i++) {
                if (!tripsList.getJSONObject(i).getString("id").equals(transitId)) {
                    neltripsList.put(tripsList.getJSONObject(i));
                }
            }

            tripsList = neltripsList;
        } catch (JSONException e) {
            Log.e("exception", e.toString());
        }

    }
}
