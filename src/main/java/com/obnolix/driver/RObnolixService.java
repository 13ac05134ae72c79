/*
 * Keeps a RabbitMQ subscription open on a background thread. Each incoming JSON message becomes a
 * notification, an activity launch, a broadcast or a scheduled job. onStartCommand sets
 * shouldStopService from the intent action, goes foreground on Android 8 and later, then rebuilds
 * the connection factory and restarts the subscriber thread. The subscriber thread and the closing
 * thread started in onDestroy share the connection and channel fields. The queue name is the
 * stored driver id joined to generateClientId, and onDestroy rebuilds that name to delete the
 * queue.
 */
package com.obnolix.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class RObnolixService extends Service{

    private final static String TAG = "RObnolixServiceLogs";

    /**
     * setupSubscription interrupts the previous thread before replacing it, so only the newest
     * subscriber goes on consuming.
     */
    private Thread subscribeThread;
    private ConnectionFactory factory;

    /**
     * The subscriber thread reassigns these on each reconnect, and the thread started by onDestroy
     * closes them.
     */
    Connection connection = null;
    Channel channel = null;

    /**
     * Set again on every start command and read by the subscriber thread after it connects; true
     * makes that thread stop the service instead of consuming.
     */
    Boolean shouldStopService = false;

    public RObnolixService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent such as a sticky restart delivers, clears the stop
        // flag.
        if ( intent != null && intent.getAction() != null && intent.getAction().equals(ConstantsURL.STOPFOREGROUND_ACTION) ) {
            shouldStopService = true;
        }else {
            shouldStopService = false;
        }

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        obnolixApplication.changeLanguage(RObnolixService.this);

        // From Android 8 the boot receiver can start this service only as a foreground service.
        if (!shouldStopService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this is
            // harmless on repeated starts.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    LObnolixService.CHANNEL_ID, "Obnolix Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT));
            startForeground(1001, new NotificationCompat.Builder(this, LObnolixService.CHANNEL_ID)
                    .setContentTitle("OBNOLIX DRIVER")
                    .setSmallIcon(R.drawable.notif)
                    .build());
        }

        // Both steps run on every start command, including a stop action. In that case the new
        // thread connects once and then stops the service.
        setupConnectionFactory();
        setupSubscription();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("RService", "destroyed");

        // Deleting the queue and closing the connection are blocking network calls, so they run
        // off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    try {

                        String id = SharedPreferencesManager.read("DriverId", null);
                        if (id != null) {
                            // The android_ or ios_ prefix is read from TOKEN at this moment, so
                            // the name matches the declared queue only if that preference has not
                            // changed since.
                            String qName = id + "_" + generateClientId();
                            channel.queueDelete(qName);
                        }

                        channel.close();
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (IOException | TimeoutException e) {
                        Log.e(TAG, "" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // The interrupt ends the blocking nextDelivery wait, so the subscriber returns. This
        // happens without waiting for the closing thread.
        subscribeThread.interrupt();

        super.onDestroy();
    }

    private void setupConnectionFactory() {
        factory = new ConnectionFactory();
        // Only host, username and password are set; every other connection setting keeps the
        // client library's default.
        factory.setHost(ConstantsURL.dingRaUrl);
        factory.setUsername(ConstantsURL.RU);
        factory.setPassword(ConstantsURL.RAP);
    }

    private void setupSubscription() {
        if (subscribeThread != null) {
            subscribeThread.interrupt();
        }

        subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // reconnect after a broken connection until interrupted or stopped
                while ( true ){
                    try {

                        // The driver id is read on each pass. With none stored, the thread ends
                        // without connecting and does not retry.
                        String id = SharedPreferencesManager.read("DriverId", null);
                        if (id == null) {
                            Log.e(TAG, " b1b2-5");
                            break;
                        }

                        if ( channel != null ) {
                            // closing a channel the broken connection already closed throws
                            try { channel.close(); }
                            catch (Exception e) { }
                        }
                        if ( connection != null ) {
                            try { connection.close(); }
                            catch (Exception e) { }
                        }

                        // Each pass opens a fresh connection and channel. A failure here goes to
                        // the outer catch, which waits 4 s and tries again.
                        connection = factory.newConnection();
                        channel = connection.createChannel();

                        if (shouldStopService == false) {
                            // For example, driver id "42" with a stored token gives "42_android_"
                            // followed by the device id.
                            String qName = id + "_" + generateClientId();
                            Log.e(TAG, "qN=" + qName);
                            // The queue is durable, not exclusive and not auto-deleted, so it
                            // outlives this connection; that is why onDestroy deletes it
                            // explicitly.
                            channel.queueDeclareNoWait( qName, true, false, false, null);
                            QueueingConsumer consumer = new QueueingConsumer(channel);
                            // With automatic acknowledgement, a message counts as handled once it
                            // is delivered, so one whose handling fails is not redelivered.
                            channel.basicConsume(qName, true, consumer);
                            Log.e(TAG, "ch created");

                            while ( true ) {
                                try {
                                    // Blocks until a message arrives. If the connection shuts
                                    // down, a ShutdownSignalException escapes to the outer catch,
                                    // which triggers a reconnect.
                                    QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                                    Log.e(TAG, "second while");

                                    String routingKey = delivery.getEnvelope().getRoutingKey();
                                    // The body is decoded with the platform default charset.
                                    String jsonIncomingMessage = new String(delivery.getBody());

                                    handleIncomingMessage(jsonIncomingMessage);

                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                    Log.e(TAG, ie.toString() + " b1b2-4");
                                    return;
                                }
                            }

                        } else {
                            // In stop mode the service leaves the foreground, which removes its
                            // notification, and stops itself; the thread then exits.
                            stopForeground(true);
                            stopSelf();
                            Log.e(TAG, " b1b2-3");
                            break;
                        }

                    } catch (Exception e) {
                        // The exact class is compared, so only a plain InterruptedException ends
                        // the thread. Any other failure, such as IOException or a
                        // NumberFormatException from a bad "type", waits and reconnects.
                        if ( e.getClass().equals( InterruptedException.class )){
                            Log.e( TAG , "thread interrupted  b1b2-2");
                            break;
                        } else {
                            Log.e(TAG, "connection broke");
                            e.printStackTrace();

                            // An interrupt during the 4 s pause also ends the thread.
                            try { Thread.sleep(4000); } catch (InterruptedException e1) {
                                Log.e(TAG, e1.toString() + " b1b2-1");
                                break;
                            }

                        }
                    }
                }
            }
        });

        subscribeThread.start();
    }

    /**
     * Every one of the nine keys must be present. If any is missing, a JSONException is logged and
     * the message is dropped before any action runs.
     */
    void handleIncomingMessage(String jsonIncomingMessage) {
        try {

            JSONObject messageJson = new JSONObject(jsonIncomingMessage);
            String body = "" + messageJson.getString("body");
            String type = "" + messageJson.getString("type");
            String url = "" + messageJson.getString("url");
            String image = "" + messageJson.getString("image");
            String icon = "" + messageJson.getString("icon");
            String notifyId = "" + messageJson.getString("notify_id");
            String activityName = "" + messageJson.getString("activityName");
            String title = "" + messageJson.getString("title");
            String message = "" + messageJson.getString("message");
            // For example, activityName "Profile" becomes "ProfileActivity", which openActivity
            // resolves under com.obnolix.driver.
            String activityClassName = activityName + "Activity";

            ObnolixApplication obnolixApplication = (ObnolixApplication) getApplicationContext();

            // Types outside 0 to 6 match no case and are ignored.
            switch (Integer.parseInt(type)){
                case 0: {
                    int notificationId;
                    // For example, notify_id "0" takes a random id from the application, while " 7
                    // " is trimmed and used as id 7.
                    if ( notifyId.trim().equals("0") ) {
                        notificationId = obnolixApplication.getRandomId();
                    } else {
                        notificationId = Integer.parseInt(notifyId.trim());
                    }
                    obnolixApplication.sendCustomNotification(body, url, notificationId, icon, image, title, activityClassName);
                }
                break;

                // Type 1 opens an activity without posting a notification and passes the url as an
                // extra.
                case 1: { if ( !activityClassName.trim().equals("") ) { openActivity(activityClassName,url);} }
                break;

                case 2: {
                    // Types 2 and 6 post under the fixed ids 20 and 60 and also hand the whole raw
                    // message to a job; type 3 only schedules the job.
                    obnolixApplication.sendCustomNotification(body, url, 20, icon, image, title, activityClassName);
                    Bundle b = new Bundle();
                    b.putString("jsonIncomingMessage", jsonIncomingMessage);
                    scheduleJob(b);
                }
                break;

                case 3: {
                        Bundle b = new Bundle();
                        b.putString("jsonIncomingMessage", jsonIncomingMessage);
                        scheduleJob(b);
                    }
                    break;

                case 4: {

                    Intent intent = new Intent(RObnolixService.this, NoUpdatingInternetErrorActivity.class);
                    // A service context has no task of its own, so NEW_TASK is required to start
                    // an activity from here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("msg", body);
                    startActivity(intent);

                }
                break;

                case 5: {
                    // Here "message" is itself a JSON string. For example,
                    // {"msg":"Hi","is_booking":1} posts "Hi" and broadcasts the whole inner JSON
                    // on RESERVE_FCM_NEW_MESSAGE. notify_id is parsed directly, so "0" is used as
                    // id 0 rather than a random id.
                    JSONObject msgJson = new JSONObject(message);
                    String msgStr = msgJson.getString("msg");
                    int is_book = msgJson.getInt("is_booking");
                    obnolixApplication.sendCustomNotification(msgStr, url, Integer.parseInt(notifyId.trim()), icon, image, title, activityClassName);

                    if (   is_book == 0      ) {
                        // When is_booking is 0, listeners receive status 2000 and the text alone.
                        Intent broadcastIntent = new Intent("FCM_NEW_MESSAGE");
                        broadcastIntent.putExtra("status", 2000 );
                        broadcastIntent.putExtra("msg" , msgStr );
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent("RESERVE_FCM_NEW_MESSAGE");
                        broadcastIntent.putExtra("msg_json", message );
                        sendBroadcast(broadcastIntent);
                    }
                }
                break;

                case 6: {
                    obnolixApplication.sendCustomNotification(body, url, 60, icon, image, title, activityClassName);
                    Bundle b = new Bundle();
                    b.putString("jsonIncomingMessage", jsonIncomingMessage);
                    scheduleJob(b);
                }
                break;


            }

        } catch (JSONException e) {
            Log.e(TAG, "" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The target is named explicitly inside this package and is started only when
     * isComponentEnabled reports it enabled; otherwise it is just logged.
     */
    private void openActivity(String activityClassName,String url){
        Intent intent = new Intent();
        // CLEAR_TOP closes any activities above an existing instance of the target in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.setComponent(new ComponentName("com.obnolix.driver", "com.obnolix.driver." + activityClassName));

        if (isComponentEnabled(getPackageManager(), "com.obnolix.driver", "com.obnolix.driver." + activityClassName)) {
            startActivity(intent);
        } else {
            Log.e("isComponentEnabled", "activity not found");
        }
    }

    /**
     * An explicit enabled or disabled setting decides the result directly. The default state falls
     * back to the manifest's enabled flag for a matching activity, service or provider. An unknown
     * component or package gives false.
     */
    public static boolean isComponentEnabled(PackageManager packageManager, String packageName, String componentClassName) {
        int state = packageManager.getComponentEnabledSetting(new ComponentName(packageName, componentClassName));
        try {
            switch (state) {
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    return true;
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                    return false;
                default:
                    // GET_DISABLED_COMPONENTS keeps disabled components in the lists, so their
                    // enabled flag can be reported as false.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                            PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                                    | PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
                    List<ComponentInfo> components = new ArrayList<>();
                    if (packageInfo.activities != null)
                        Collections.addAll(components, packageInfo.activities);
                    if (packageInfo.services != null)
                        Collections.addAll(components, packageInfo.services);
                    if (packageInfo.providers != null)
                        Collections.addAll(components, packageInfo.providers);

                    for (ComponentInfo componentInfo : components) {
                        if (componentInfo.name.equals(componentClassName)) {
                            return componentInfo.enabled;
                        }
                    }
                    break;
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return false;
    }

    private void notifyUser(String msg) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        notif.ledARGB = 0xFFFF00FF;

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, RObnolixService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // nextInt(1001) gives an id from 0 to 1000.
        nm.notify(new Random().nextInt(1001) + 0, notif);
    }

    /**
     * The device id is cut to MAX_MQTT_CLIENT_ID_LENGTH. The prefix is "android_" only when TOKEN
     * is stored, is not the text "null" and is not blank; otherwise it is "ios_".
     */
    public String generateClientId() {
        String uniqueID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueID.length() > ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH) {
            uniqueID = uniqueID.substring(0, ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH);
        }
        if (SharedPreferencesManager.read("TOKEN", "").equals("null") == false &&
                SharedPreferencesManager.read("TOKEN", null) != null &&
                SharedPreferencesManager.read("TOKEN", "").trim().equals("") == false) {
            return "android_" + uniqueID;
        } else {
            return "ios_" + uniqueID;
        }
    }

    /**
     * Each call hands the raw message to FCMJobService under a tag of its own, so a message that
     * comes before an earlier job has run is not dropped as a copy of it.
     */
    private void scheduleJob(Bundle b) {
        // A new dispatcher backed by the Google Play driver is built on each call.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(FCMJobService.class)
                .setTag("fcm-job-tag-" + UUID.randomUUID())
                .setExtras(b)
                .build();

        dispatcher.schedule(myJob);
    }



}
