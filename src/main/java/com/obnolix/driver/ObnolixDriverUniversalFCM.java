/*
 * Receives push messages as a broadcast and reads their fields from the gcm.notification.* extras.
 * It then acts on the numeric type: it may post a notification through ObnolixApplication, open a
 * named activity, schedule a background job, show an error screen or rebroadcast a chat message.
 * Each receive stores the context in a field before the private helpers openActivity and
 * scheduleJob use it. Unparseable numbers or JSON end the handling without any action for that
 * message.
 */
package com.obnolix.driver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ObnolixDriverUniversalFCM extends WakefulBroadcastReceiver {
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Overwritten at the start of every onReceive; the helpers below depend on it being set first.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        try {
            // Appending "" turns a missing extra into the string "null". A message with no type
            // extra therefore fails parseInt below and is dropped.
            String title = intent.getExtras().get("gcm.notification.body")+"";
            String type = intent.getExtras().get("gcm.notification.type")+""; //0 notification 1 direct activity
            String url = intent.getExtras().get("gcm.notification.url")+"";
            String image = intent.getExtras().get("gcm.notification.image")+"";
            String icon = intent.getExtras().get("gcm.notification.icon")+"";
            // A missing notify id becomes "0", which type 0 replaces with a random id.
            String notificationNum = intent.getExtras().getString("gcm.notification.notify_id", "0");
            String activityName = intent.getExtras().get("gcm.notification.activityName") + "";
            // The suffix lets the payload name a screen without the word. For example "Main"
            // becomes "MainActivity", which both openActivity and sendCustomNotification expand to
            // com.obnolix.driver.MainActivity.
            activityName = activityName+"Activity";
            String mainTitle = intent.getExtras().get("gcm.notification.title") + "";
            String json = intent.getExtras().get("gcm.notification.message") + "";

            ObnolixApplication app = (ObnolixApplication) context.getApplicationContext();
            switch (Integer.parseInt(type)) {
                case 0:
                    // An id of "0" means a fresh random id from 2 to 10, so separate messages do
                    // not overwrite each other. Any other value, such as "7", replaces an earlier
                    // notification posted with 7.
                    if (notificationNum.trim().equals("0"))
                        notificationNum = app.getRandomId() + "";
                    app.sendCustomNotification(title, url, Integer.parseInt(notificationNum.trim()) , icon, image, mainTitle, activityName);
                    break;
                case 1:
                    if (!activityName.trim().equals("")) {
                        openActivity(activityName, url);
                    }
                    break;
                case 2:
                    // Types 2 and 6 always use fixed ids 20 and 60. A repeat message replaces the
                    // previous one, and any activity resuming clears it.
                    app.sendCustomNotification(title, url, 20 , icon, image, mainTitle, activityName);
                    // The whole extras bundle is passed to the job, so FCMJobService sees the same
                    // fields read here.
                    scheduleJob(intent.getExtras());
                    break;
                case 3:
                    scheduleJob(intent.getExtras());
                    break;
                case 4:
                    Intent noUpdatingIntent = new Intent(context, NoUpdatingInternetErrorActivity.class);
                    // A receiver context has no activity task, so a new task is required to start
                    // the screen.
                    noUpdatingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    noUpdatingIntent.putExtra("msg", title);
                    context.startActivity(noUpdatingIntent);
                    break;
                case 5:  // message is a JSON object with "msg" and "is_booking"
                    JSONObject jsonObject = new JSONObject(json);
                    String txt = jsonObject.getString("msg");
                    int isBooking = jsonObject.getInt("is_booking");
                    // Unlike type 0, a notify id of "0" is used as is here. The notification shows
                    // the "msg" text, not the body field.
                    app.sendCustomNotification(txt, url, Integer.parseInt(notificationNum.trim()) , icon, image, mainTitle, activityName);
                    // An is_booking value of 0 sends the plain text with status 2000 on
                    // FCM_NEW_MESSAGE. Any other value sends the raw JSON on
                    // RESERVE_FCM_NEW_MESSAGE for the booking screens.
                    if (isBooking==0) {
                        Intent messageIntent = new Intent("FCM_NEW_MESSAGE");
                        messageIntent.putExtra("status", 2000);
                        messageIntent.putExtra("msg", txt);
                        context.sendBroadcast(messageIntent);
                    }else{
                        Intent messageIntent = new Intent("RESERVE_FCM_NEW_MESSAGE");
                        messageIntent.putExtra("msg_json", json);
                        context.sendBroadcast(messageIntent);
                    }
                    break;
                case 6:
                    app.sendCustomNotification(title, url, 60 , icon, image, mainTitle, activityName);
                    scheduleJob(intent.getExtras());
                    break;
                default:
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        abortBroadcast();
    }

    private void sendNewMessageBroadcast() {
        Intent intent = new Intent("GCM_MESSAGE");
        context.sendBroadcast(intent);
    }

    /**
     * Targets the activity by explicit package and class name and clears any copy above it in its
     * task. The activity is started only if isComponentEnabled finds it enabled; otherwise the
     * miss is just logged.
     */
    private void openActivity(String activityName, String url) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("url", url);
        i.setComponent(new ComponentName("com.obnolix.driver", "com.obnolix.driver." + activityName));
        if (isComponentEnabled(context.getPackageManager(), "com.obnolix.driver", "com.obnolix.driver." + activityName)) {
            context.startActivity(i);
        } else {
            Log.e("isComponentEnabled", "activity not found");
        }
    }

    /**
     * Checks the runtime enabled state first. Only the default state falls back to the enabled
     * flag in the package's declared components, and an unknown package or class returns false.
     */
    public static boolean isComponentEnabled(PackageManager packageManager, String packageName, String componentClassName) {

        // current enabled state of the component
        int setting = packageManager.getComponentEnabledSetting(new ComponentName(packageName, componentClassName));

        try {
            switch (setting) {
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: // Activity enabled in Code
                    return true;

                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:   // Activity disabled in Code
                    return false;

                default:   // otherwise check the manifest declaration
                    // Disabled components are requested too, so a component declared with
                    // enabled=false is found and reports false instead of being missing.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
                    List<ComponentInfo> componentInfos = new ArrayList<>();
                    if(packageInfo.activities != null) {
                        Collections.addAll(componentInfos, packageInfo.activities);
                    }
                    if(packageInfo.services != null) {
                        Collections.addAll(componentInfos, packageInfo.services);
                    }
                    if(packageInfo.providers != null) {
                        Collections.addAll(componentInfos, packageInfo.providers);
                    }

                    // Activities, services and providers are searched in that order, and the first
                    // component with a matching class name decides the result.
                    for(ComponentInfo componentInfo : componentInfos) {
                        if (componentInfo.name.equals(componentClassName)) {
                            return componentInfo.enabled;
                        }
                    }
                    return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs the bundle through FCMJobService via Play services job dispatch. A fresh random tag per
     * call means two pushes never share a tag, so each one gets its own job.
     */
    private void scheduleJob(Bundle val) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(FCMJobService.class)
                // uniquely identifies the job
                .setTag("fcm-job-tag-" + UUID.randomUUID())
                .setExtras(val)
                .build();
        dispatcher.schedule(myJob);
    }

}
