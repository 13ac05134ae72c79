/*
 * Runs as a foreground service that requests fused location updates at an interval and distance
 * read from shared preferences, and forwards each fix to the app and the server. onStartCommand
 * posts the ongoing notification, builds the request and registers locationCallback. Each fix
 * passes through onLocationChanged to sendGPS, which broadcasts the coordinates inside the app
 * and, while the stored driver status is not "0", posts them with the stored credentials. The HTTP
 * callbacks turn each server answer or failure into a Check_Internet broadcast. An intent carrying
 * the stop action ends the service, and onDestroy removes the location updates.
 */
package com.obnolix.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

public class LObnolixService extends Service implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,
        LocationListener, HttpHandler.HttpResponseInterface {

    public static final String CHANNEL_ID = "ObnolixForegroundServiceChannel";
    GoogleApiClient mLocationClient;

    private static final String TAG = LObnolixService.class.getSimpleName();

    public static final String ACTION_LOCATION_BROADCAST = LObnolixService.class.getName() + "LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    /**
     * One request object is reused across starts; each onStartCommand overwrites its interval,
     * fastest interval and displacement.
     */
    LocationRequest mLocationRequest = new LocationRequest();
    HttpHandler httpHandler;
    // Each result forwards only the latest fix to onLocationChanged.
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later a notification needs its channel to exist first, so the channel is
        // created before startForeground.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // Tapping the ongoing notification opens SplashActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                1010101, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("OBNOLIX DRIVER")
                .setContentText(getString(R.string.start_work_notification))
                .setSmallIcon(R.drawable.notif)
                .setColor(getResources().getColor(R.color.blue_driver))
                .setContentIntent(pendingIntent)
                .build();

        // onStartCommand also uses notification id 1, so its later call updates this notification
        // instead of adding a second one.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        // Removes the updates registered with this same callback object in onStartCommand.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Obnolix Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts this sticky service; it skips the stop
        // check and sets everything up again.
        if (intent != null) {
            String action = intent.getAction();

            if (ConstantsURL.STOPFOREGROUND_ACTION.equals(action)) {
                // Removes the notification and stops, returning before the setup below so no new
                // location updates are registered.
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        ObnolixApplication obnolixAp = (ObnolixApplication)getApplication();
        // Applied before getString reads the notification text.
        obnolixAp.changeLanguage(this);
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, SplashActivity.class);
       PendingIntent pendingIntent = PendingIntent.getActivity(this,
                1010101, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("OBNOLIX DRIVER")
                .setContentText(getString(R.string.start_work_notification))
                .setSmallIcon(R.drawable.notif)
                .setColor(getResources().getColor(R.color.blue_driver))
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1, notification);
        // A new client is built and connected on every start; the location updates below come from
        // the fused provider client and do not wait for this connection.
        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        //Initializing mLocationRequest object with appropriate methods
        int interval = SharedPreferencesManager.read("gps_interval",10000);// in milli
        float distance = SharedPreferencesManager.read("gps_distance",20.0F);
        // With the fastest interval equal to the interval, fixes come no more often than every
        // interval milliseconds (10000 by default), and only after the device has moved at least
        // distance metres (20 by default).
        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(interval);
        mLocationRequest.setSmallestDisplacement(distance);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationClient.connect();
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // Callbacks run on the looper of the calling thread, which is the main thread for
        // onStartCommand. A repeated start replaces the request of this one callback.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
        httpHandler = new HttpHandler(this,this);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // This client connection is used only for logging: without either location permission it
        // returns early, and with one it just logs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "== Error On onConnected() Permission not granted");
            //Permission not granted by user so cancel the further execution.

            return;
        }

        Log.d(TAG, "Connected to Google API");



    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }


    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped.
        if (location != null) {
            Log.d(TAG, "Location changed" +location.getAccuracy() + " " + location.getSpeed());
            Log.d(TAG, "== location != null");
            // Coordinates travel as "latitude,longitude", for example "35.7,51.4".
            sendGPS(location.getLatitude() + "," + location.getLongitude());
        }
    }
    private void sendGPS(String location) {
        // Status 1000 carries the "location" extra to this app's listening screens only, whether or
        // not the driver is logged in or active.
        Intent gpsChanged = new Intent("FCM_NEW_MESSAGE");
        gpsChanged.setPackage(getPackageName());
        gpsChanged.putExtra("status", 1000);
        gpsChanged.putExtra("location", location);
        sendBroadcast(gpsChanged);


        // Creates a handler if none exists yet, so a fix can still be posted.
        if(httpHandler == null)
            httpHandler = new HttpHandler(this,this);
        String username = SharedPreferencesManager.read("USERNAME", null);
        String password = SharedPreferencesManager.read("PASSWORD", null);
        // With no stored status the default "0" applies, so nothing is posted until a non-"0"
        // status and both credentials are stored.
        String status = SharedPreferencesManager.read("driverStatus", "0");
        if (status != null && !status.equals("0") && username != null && password != null) {

            RequestBody requestBody = new MultipartBuilder().type
                    (MultipartBuilder.FORM).addFormDataPart("tel", username)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "setstatus")
                    .addFormDataPart("coordinate", location).build();
            httpHandler.sendRequest("setstatus", ConstantsURL.setStatus, requestBody);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");

    }

    @Override
    public void getHttpResponse(String where, String message) {
        // Any reply counts as reachable whatever its content, because the setstatus answer is not
        // read.
        Intent intent = new Intent();
        intent.setAction("Check_Internet");
        intent.putExtra("hasInternet", true);
        sendBroadcast(intent);
    }

    @Override
    public void getNullHttpResponse(String where) {
        // A missing response maps to hasInternet false on the same Check_Internet action.
        Intent intent = new Intent();
        intent.setAction("Check_Internet");
        intent.putExtra("hasInternet", false);
        sendBroadcast(intent);
    }
}
