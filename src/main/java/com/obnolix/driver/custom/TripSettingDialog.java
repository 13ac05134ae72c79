/*
 * Shows a trip-settings dialog where the driver picks car categories and the traffic, odd-even and
 * location switches, then sends a start-work request. setup finds the views, restores the saved
 * choices from SharedPreferencesManager and locks some checkboxes according to
 * Driver.DriverInfo.service_status. It also registers a receiver for the "GPS" broadcast and
 * starts a location-settings check that drives the location switch. onClick sends the choices
 * through HttpHandler. The reply comes to getHttpResponse or getNullHttpResponse, which either
 * saves the choices, calls startWorkClicked and closes, or brings the button back. The receiver
 * stays registered until dismiss unregisters it, tracked by the registered flag.
 */
package com.obnolix.driver.custom;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog is its own click, checkbox and HTTP-response listener, so view events and network
 * replies all arrive in methods of this one object and share its fields.
 */
public class TripSettingDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HttpHandler.HttpResponseInterface {

    Context mContext;
    ImageView redCarImg, callToSupportImg, dingCarImg, goldCarImg;
    TripSettingDialogInterface tripSettingDialogInterface;
    CheckBox selectDingChk, selectGoldChk, selectRedChk;
    SwitchCompat trafficSwitch, locationSwitch, autoAcceptSwitch, evenOddSwitch;
    ScaleAnimation scale;
    Button verifyBtn;
    HttpHandler httpHandler;
    SpinKitView verifyLoading;
    IntentFilter filter;
    GPSReceiver gpsReceiver;
    /**
     * Set by register and cleared by dismiss, so dismiss unregisters the receiver only once.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean registered = false;
    /**
     * The host activity, used for receiver registration, permission requests, resolving location
     * settings, notifications and toasts. The constructor assigns it before setup runs.
     */
    Activity activity;
    /**
     * 10 seconds. The fastest interval below is half of this, 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Request code for startResolutionForResult. The result is delivered to the host activity's
     * onActivityResult, not to this dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;

    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;

    /**
     * Callback to the screen that opened the dialog. It runs only after the server answers the
     * start-work request with status ok.
     */
    public interface TripSettingDialogInterface {
        void startWorkClicked();
    }

    /**
     * Order matters here: activity must be assigned before setup, because setup hands it to
     * HttpHandler and registers the receiver on it. The content view must be set before setup
     * looks up views by id.
     */
    public TripSettingDialog(@NonNull Context context, TripSettingDialogInterface tripSettingDialogInterface, Activity activity) {
        super(context);
        mContext = context;
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trip_setting);
        setup(context, tripSettingDialogInterface);
        setCancelable(true);
        // changeView gets the host activity and null. A JSONException from it is only printed, so
        // building the dialog still completes.
        ObnolixApplication obnolixApplication = (ObnolixApplication) context.getApplicationContext();
        try {
            obnolixApplication.changeView(this.activity, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Unregisters the GPS receiver only if register ran and no earlier dismiss cleared the flag,
     * so repeated dismiss calls do not unregister twice.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (registered) {
            registered = false;
            activity.unregisterReceiver(gpsReceiver);
        }
    }

    void setup(Context context, TripSettingDialogInterface tripSettingDialogInterface) {
        // The window animation and transparent background are set before any view is looked up.
        // The first child of the decor view also plays a slide-in-from-left animation.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((ViewGroup) getWindow().getDecorView()).getChildAt(0)
                .startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
        this.tripSettingDialogInterface = tripSettingDialogInterface;
        // Scales from 0 to full size around the view's centre over 300 ms, with an overshoot. The
        // same instance is shared by all three car images in onCheckedChanged.
        scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        scale.setInterpolator(new OvershootInterpolator());
        // The filter stays empty until register adds its one "GPS" action.
        filter = new IntentFilter();
        gpsReceiver = new GPSReceiver();
        // Relies on activity already being set by the constructor. The dialog itself receives the
        // response callbacks.
        httpHandler = new HttpHandler(activity, this);
        selectDingChk = (CheckBox) findViewById(R.id.selectDingChk);
        selectGoldChk = (CheckBox) findViewById(R.id.selectGoldChk);
        selectRedChk = (CheckBox) findViewById(R.id.selectRedChk);
        dingCarImg = (ImageView) findViewById(R.id.dingCarImg);
        goldCarImg = (ImageView) findViewById(R.id.goldCarImg);
        redCarImg = (ImageView) findViewById(R.id.redCarImg);
        verifyLoading = (SpinKitView) findViewById(R.id.verifyLoading);
        verifyBtn = (Button) findViewById(R.id.verifyBtn);
        trafficSwitch = (SwitchCompat) findViewById(R.id.trafficSwitch);
        locationSwitch = (SwitchCompat) findViewById(R.id.location);
        autoAcceptSwitch = (SwitchCompat) findViewById(R.id.autoAccept);
        evenOddSwitch = (SwitchCompat) findViewById(R.id.evenOddSwitch);
        callToSupportImg = (ImageView) findViewById(R.id.callToSupportImg);
        // Listeners are attached before the saved states are applied, so restoring a checked box
        // below already plays its car animation.
        selectDingChk.setOnCheckedChangeListener(this);
        selectGoldChk.setOnCheckedChangeListener(this);
        selectRedChk.setOnCheckedChangeListener(this);
        verifyBtn.setOnClickListener(this);
        callToSupportImg.setOnClickListener(this);
        // Every stored flag defaults to false when nothing has been saved yet, for example on the
        // first open.
        boolean autoAccept = SharedPreferencesManager.read("AutoAccept", false);
        boolean traffic = SharedPreferencesManager.read("traffic", false);
        boolean isGold = SharedPreferencesManager.read("isGold", false);
        boolean isNormal = SharedPreferencesManager.read("isNormal", false);
        boolean isRed = SharedPreferencesManager.read("isRed", false);
        boolean is_taxi = SharedPreferencesManager.read("is_taxi", false);
        boolean hasEvenOdd = SharedPreferencesManager.read("hasEvenOdd", false);
        selectDingChk.setChecked(isNormal);
        selectRedChk.setChecked(isRed);
        selectGoldChk.setChecked(isGold);
        evenOddSwitch.setChecked(hasEvenOdd);
        autoAcceptSwitch.setChecked(autoAccept);
        // A taxi driver always has traffic on and cannot toggle it. Otherwise the saved traffic
        // flag is used and the switch stays clickable.
        trafficSwitch.setChecked(is_taxi ? true : traffic);
        trafficSwitch.setClickable(!is_taxi);
        // Overrides the restored boxes. Status 1 forces the first category on and locks all three
        // boxes. Status 2 forces red on and locks red and gold. Status 3 forces gold on and locks
        // gold and red. Status 5 forces red on and locks only red, keeping gold and the first
        // category clickable. Any other status leaves the restored states and clickability as they
        // are.
        switch (Driver.DriverInfo.service_status) {
            case 1: {
                selectDingChk.setChecked(true);
                selectDingChk.setClickable(false);
                selectRedChk.setClickable(false);
                selectGoldChk.setClickable(false);
                break;
            }
            case 2: {
                selectRedChk.setChecked(true);
                selectRedChk.setClickable(false);
                selectGoldChk.setClickable(false);
                break;
            }
            case 3: {
                selectGoldChk.setChecked(true);
                selectGoldChk.setClickable(false);
                selectRedChk.setClickable(false);
                break;
            }
            case 5: {
                selectRedChk.setChecked(true);
                selectGoldChk.setClickable(true);
                selectRedChk.setClickable(false);
                selectDingChk.setClickable(true);
                break;
            }
        }
        // The receiver is registered before the settings check, so a "GPS" broadcast can update
        // the location switch from then on.
        register();
        switchOnGPS();
    }

    /**
     * Only setup calls this. The flag it sets is what lets dismiss unregister later.
     */
    public void register() {
        registered = true;
        filter.addAction("GPS");
        activity.registerReceiver(gpsReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verifyBtn: {
                // While the request is in flight the dialog cannot be cancelled and the button is
                // swapped for the spinner. getNullHttpResponse, a status other than ok and the
                // JSONException path restore both.
                setCancelable(false);
                verifyLoading.setVisibility(View.VISIBLE);
                verifyBtn.setVisibility(View.INVISIBLE);
                // selectCar stays "0" for status 1 and for any status outside 2, 3 and 5. For 2
                // and 3 it follows the first-category box. For 5 it is "1" when either gold or the
                // first category is checked. Example: status 5 with only red checked gives "0".
                String selectCar = "0";
                if (Driver.DriverInfo.service_status == 2 || Driver.DriverInfo.service_status == 3 || Driver.DriverInfo.service_status == 5) {
                    if (Driver.DriverInfo.service_status == 5) {
                        if (selectGoldChk.isChecked())
                            selectCar = "1";
                        else if (selectDingChk.isChecked())
                            selectCar = "1";
                    } else
                        selectCar = selectDingChk.isChecked() ? "1" : "0";
                }
                boolean isGold = selectGoldChk.isChecked();
                boolean isRed = selectRedChk.isChecked();
                boolean isDing = selectDingChk.isChecked();
                // If the location switch is off, the persistent notification with id 2000 is
                // posted to point the driver to location settings. Otherwise any notification with
                // that id is cancelled. The request is sent in both cases.
                if (!locationSwitch.isChecked()) {
                    createNonRemovableGPSNotification();
                }
                else {
                    ((ObnolixApplication) mContext.getApplicationContext()).cancelNotification(activity, 2000);
                }
                // Every flag is sent as a "1" or "0" string. The reply arrives later on
                // getHttpResponse, or on getNullHttpResponse for the null-response path.
                httpHandler.startWork(selectCar, trafficSwitch.isChecked() ? "1" : "0", false, isGold ? "1" : "0", isRed ? "1" : "0", isDing ? "1" : "0", evenOddSwitch.isChecked() ? "1" : "0");
                break;
            }
            // Asks for confirmation first. Only okClicked opens the dialer with the support number
            // filled in; ACTION_DIAL does not place the call. cancelClicked does nothing, so the
            // question dialog handles its own closing.
            case R.id.callToSupportImg: {
                YesNoDialog yesNoDialog = new YesNoDialog(mContext, mContext.getString(R.string.ask_call_to_support));
                yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                    @Override
                    public void okClicked() {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + "02155501234"));
                        mContext.startActivity(callIntent);
                        yesNoDialog.dismiss();
                    }

                    @Override
                    public void cancelClicked() {
                    }
                });
                yesNoDialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The id 2000 must match the id cancelled in onClick. The content intent opens the system
     * location settings, and FLAG_ONE_SHOT lets the pending intent be sent only once. setOngoing
     * keeps the notification from being swiped away, while setAutoCancel removes it when tapped.
     */
    void createNonRemovableGPSNotification() {
        Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                myIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity)
                        .setSmallIcon(R.mipmap.notif)
                        .setContentTitle(activity.getString(R.string.app_name))
                        .setColor(activity.getResources().getColor(R.color.blue_driver))
                        .setContentText(activity.getString(R.string.gps_error))
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle());
        NotificationManager mNotificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(2000, mBuilder.build());
    }


    /**
     * Only a box that becomes checked animates its car image; unchecking does nothing. The shared
     * scale animation restarts on whichever image is checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.selectDingChk: {
                if (isChecked)
                    dingCarImg.startAnimation(scale);
                break;
            }
            case R.id.selectGoldChk: {
                if (isChecked)
                    goldCarImg.startAnimation(scale);
                break;
            }
            case R.id.selectRedChk: {
                if (isChecked)
                    redCarImg.startAnimation(scale);
                break;
            }
            default:
                break;
        }
    }

    /**
     * On status ok, marks the driver as working and stores the category, traffic and odd-even
     * flags read back from reqBody. It keeps driver_code, runs the callback, shows the server's
     * msg and dismisses. A missing key or unparsable text jumps to the catch, which brings the
     * button back. The finally block starts the location service whatever the outcome.
     */
    @Override
    public void getHttpResponse(String reqBody, String resposne) {
        try {
            JSONObject responseObj = new JSONObject(resposne);
            // getString throws JSONException when status is absent, and the catch below handles
            // that like a bad reply.
            switch (responseObj.getString("status")) {
                case "ok": {
                    Driver.DriverInfo.driverstatus = "1";
                    JSONObject reqBodyObj = new JSONObject(reqBody);
                    SharedPreferencesManager.write("driverStatus", "1");
                    // Each "1"/"0" string is stored as a boolean, so setup can restore the boxes
                    // and switches the next time the dialog opens.
                    SharedPreferencesManager.write("isGold", reqBodyObj.getString("isGold").equals("1"));
                    SharedPreferencesManager.write("isNormal", reqBodyObj.getString("isNormal").equals("1"));
                    SharedPreferencesManager.write("isRed", reqBodyObj.getString("isRed").equals("1"));
                    SharedPreferencesManager.write("traffic", reqBodyObj.getString("traffic").equals("1"));
                    SharedPreferencesManager.write("hasEvenOdd", reqBodyObj.getString("hasEvenOdd").equals("1"));
                    Driver.DriverInfo.driver_code = responseObj.getString("driver_code");
                    // The callback runs before dismiss, so the receiver is still registered while
                    // it runs.
                    tripSettingDialogInterface.startWorkClicked();
                    Toast.makeText(activity, responseObj.getString("msg"), Toast.LENGTH_SHORT).show();
                    setCancelable(true);
                    this.dismiss();
                    break;
                }
                default: {
                    // any other status: the dialog stays, and the driver can try again or close it
                    setCancelable(true);
                    verifyLoading.setVisibility(View.INVISIBLE);
                    verifyBtn.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } catch (JSONException e) {
            setCancelable(true);
            e.printStackTrace();
            verifyLoading.setVisibility(View.INVISIBLE);
            verifyBtn.setVisibility(View.VISIBLE);
            Toast.makeText(activity, activity.getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
        } finally {
            ((ObnolixApplication) mContext.getApplicationContext()).startLocationService();
        }
    }

    /**
     * The null-response path restores cancelability and the button and shows a connectivity toast.
     * Unlike getHttpResponse, it does not start the location service.
     */
    @Override
    public void getNullHttpResponse(String reqBody) {
        setCancelable(true);
        verifyLoading.setVisibility(View.INVISIBLE);
        verifyBtn.setVisibility(View.VISIBLE);
        Toast.makeText(activity, activity.getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the location switch listener first, so the setChecked calls made by the settings
     * check cannot re-enter this method. The settings client and request objects are rebuilt on
     * every call. The method runs from setup and again from the switch listeners when the driver
     * turns the switch on.
     */
    public void switchOnGPS() {
        locationSwitch.setOnCheckedChangeListener(null);
        // Build the settings client, LocationRequest and LocationSettingsRequest objects.
        mSettingsClient = LocationServices.getSettingsClient(activity);
        createLocationRequest();
        buildLocationSettingsRequest();

        // Without the permission, no settings check runs here and the switch keeps its current
        // state.
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    /**
     * Returns whether the fine location permission is granted.
     */
    private boolean checkPermissions() {
        // Only fine location is checked; coarse-only access counts as not granted.
        int permissionState = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Start permissions request.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // The permission result, with request code 34, is delivered to the host activity's
        // onRequestPermissionsResult, not to this dialog.
        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    /**
     * Only checks the device settings against mLocationSettingsRequest; no location updates are
     * requested here. On success the switch is ticked and locked. On failure it is unlocked and
     * given a listener that reruns switchOnGPS once the driver turns it on.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.

        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i("locationgps", "All location settings are satisfied.");
                        locationSwitch.setChecked(true);
                        locationSwitch.setClickable(false);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is read as an ApiException to get the settings status code.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // The switch is set off before the listener is attached, so that
                            // setChecked cannot trigger it. Then the system dialog for changing
                            // the settings is shown.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i("locationgps", "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                locationSwitch.setChecked(false);
                                locationSwitch.setClickable(true);
                                locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            switchOnGPS();
                                        } else {
                                            locationSwitch.setClickable(true);
                                        }
                                    }
                                });
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i("locationgps", "PendingIntent unable to execute request.");
                                }
                                break;
                            // Cannot be resolved inside the app: the switch is reset and made
                            // clickable, and a long toast sends the driver to Settings. Any other
                            // status code leaves the switch as it was.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                locationSwitch.setChecked(false);
                                locationSwitch.setClickable(true);
                                locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            switchOnGPS();
                                        } else {
                                            locationSwitch.setClickable(true);
                                        }
                                    }
                                });

                                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    /**
     * Sets up a high accuracy location request with a 10 second interval and a
     * 5 second fastest interval.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy, with the 10 s and 5 s intervals, is what checkLocationSettings validates
        // the device against.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // Built from the request above, so createLocationRequest must run first, as switchOnGPS
        // does.
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Handles the "GPS" broadcast while registered. It first reattaches the listener that reruns
     * switchOnGPS on check, then sets the switch from the GPS_IS_ON extra, which is false if
     * absent. Because the listener is attached first, a change from unchecked to checked reruns
     * the settings check.
     */
    public class GPSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            switchOnGPS();
                        } else {
                            locationSwitch.setClickable(true);
                        }
                    }
                });
                boolean isOn = intent.getBooleanExtra("GPS_IS_ON", false);
                locationSwitch.setChecked(isOn);

            } catch (Exception e) {
                // Any exception here is only printed, so a malformed broadcast leaves the switch
                // unchanged.
                e.printStackTrace();
            }

        }
    }

    /**
     * Empty override: the dialog offers no keyboard shortcuts.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }
}
