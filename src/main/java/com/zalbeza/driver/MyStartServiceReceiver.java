/*
 * Handles three broadcast actions: on boot it starts a background service, on "GETNEW" it shows
 * the "location" extra as a toast, and on "send_request" it polls the server and re-arms an alarm
 * that sends the same action again. Each poll builds fresh handlers, then a worker thread posts a
 * form with the credentials saved in "userPref". With a positive trip id it fetches that trip's
 * details into static ProductProperty.TransitInfo fields and may broadcast "GCM_NEW_MESSAGE";
 * otherwise it looks for an open transit and hands it to timerRequestHandler, which may notify and
 * open the request screen. The worker threads read the fields set in onReceive, so setHandler must
 * run before either request starts.
 */
package com.zalbeza.driver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStartServiceReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive and read later by the worker threads and handler callbacks, so it
     * holds the context of the most recent broadcast.
     */
    Context context;
    /**
     * A positive value selects the single-trip path and is sent as "transit_id"; zero or less
     * selects the open-transit search.
     */
    int tripId;
    /**
     * Rebuilt by each setHandler call and used from worker threads for the HTTP post.
     */
    HttpHandler httpHandler;
    Handler timerRequestHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            context.startService(new Intent(context, com.obnolix.driver.LObnolixService.class));
        }

        if(intent.getAction().equals("GETNEW")){
            Toast.makeText(context,intent.getStringExtra("location"),Toast.LENGTH_LONG).show();
        }

        if (intent.getAction().equals("send_request")) {
            // Read from the incoming intent, while the alarm re-armed below carries the id saved
            // in preferences instead.
            tripId=intent.getExtras().getInt("tripId");

            Intent nextIntent=new Intent("send_request");
            SharedPreferences pref = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
            // The next cycle uses the "tripId" saved in preferences (default 0), not the id just
            // received, so a saved change switches the next poll's mode.
            nextIntent.putExtra("tripId",pref.getInt("tripId",0));

            // Request code 0 with FLAG_CANCEL_CURRENT cancels a matching PendingIntent left by an
            // earlier cycle and replaces it with this one.
            SendRequestService.pIntent = PendingIntent.getBroadcast(context, 0,
                    nextIntent, PendingIntent.FLAG_CANCEL_CURRENT  );

            // Kept in SendRequestService's static fields together with the PendingIntent, so they
            // stay reachable outside this receiver.
            SendRequestService.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Log.e("resopnse",""+tripId);

            // Must come before the request calls, because their threads use httpHandler and
            // timerRequestHandler.
            setHandler();
            // For example, tripId 12 fetches trip 12 and polls again in 30000 ms (30 s); tripId 0
            // searches for a new transit and polls again in 10000 ms (10 s).
            if (tripId > 0) {
                Log.e("resopnse","getTransitInfo");
                // This text is only shown if the server reports status 4 for the trip.
                getTransitInfo(context.getString(R.string.trip_canceled));
                // RTC_WAKEUP fires even if the device sleeps, and the PendingIntent delivers a
                // "send_request" broadcast, which starts the next cycle.
                SendRequestService.am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() +  30000,
                        SendRequestService.pIntent);
            } else{
                Log.e("resopnse","getTransitIfExist");
                // This text becomes the notification body when a new transit is found while
                // another app is in front.
                getTransitIfExist(context.getString(R.string.new_trip));
                SendRequestService.am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() +  10000,
                        SendRequestService.pIntent);
            }
        }

    }

    void setHandler(){
        this.httpHandler = new HttpHandler();
        this.httpHandler.handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                int returnValue = message.getData().getInt("returnValue");

                return true;
            }});

        // The handler is created on the thread running onReceive, so messages posted from the
        // worker threads are handled on that thread.
        this.timerRequestHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                int returnValue = message.getData().getInt("returnValue");
                // Proceeds only for returnValue 1 and a transitIndex other than -1; -1 means every
                // returned transit was already rejected.
                if (returnValue == 1) {
                    int index = message.getData().getInt("transitIndex");
                    if (index != -1) {
                        // Notifies under id 1 without a custom sound only when another app's
                        // activity is on top.
                        if (isApplicationBroughtToBackground())
                            sendNotification(message.getData().getString("bodyStr"), -1, 1);

                        String passenger = "", price = "";
                        // Passenger name and price are only logged; a parse failure is printed and
                        // does not stop the launch below.
                        try {
                            JSONArray jsonArr = new JSONArray(message.getData().getString("transitInfo"));
                            passenger = jsonArr.getJSONObject(index).getString("passenger_name");
                            price = jsonArr.getJSONObject(index).getString("p_price");
                            Log.e("response=","Request is ready"+passenger+" "+price);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The static flag keeps the 10-second polls from opening a second request
                        // screen; FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is
                        // not an activity.
                        if(!ProductProperty.Driver.isRequestActivityShowing) {
                            Intent requestIntent = new Intent(context, com.obnolix.driver.NewRequestActivity.class);
                            requestIntent.putExtra("transitInfo", message.getData().getString("transitInfo"));
                            requestIntent.putExtra("transitIndex", index);
                            requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(requestIntent);
                        }
                    }
                }

                return true;
            }
        });
    }


    /**
     * Posts action "getatransit" and expects a JSON array; a null reply, an empty array or a JSON
     * error sends no message at all.
     */
    private void getTransitIfExist(final String bodyStr) {
        // The message and bundle are created here and filled on the worker thread before
        // sendMessage posts them.
        final Message msg = new Message();
        final Bundle bundle = new Bundle();

        new Thread(new Runnable() {
            public void run() {

                SharedPreferences prefs = context.getSharedPreferences(
                        "userPref", Context.MODE_PRIVATE);
                final String tel = prefs.getString("USERNAME", "");

                final String password = prefs.getString("PASSWORD", "");

                RequestBody formBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", tel)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getatransit")
                        .build();

                String returnedResp=httpHandler.makeOKHttpRequest(formBody, ConstantUrl.DriverUrl);
                if(returnedResp != null){
                    Log.e("resopnse", returnedResp);

                    try {
                        JSONArray jsonArr = new JSONArray(returnedResp);
                        if (jsonArr.length() > 0) {
                            int transitIndex = -1;
                            // pick the first transit that the driver has not rejected yet
                            String rejected_transitIds = prefs.getString("rejected_transitIds", "");
                            if (!rejected_transitIds.equals("")) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    String transitId = jsonArr.getJSONObject(i).getString("id");
                                    if (!(rejected_transitIds + " ").contains(" " + transitId + " ")) {
                                        transitIndex = i;
                                        break;
                                    }
                                }
                            } else
                                transitIndex = 0;

                            // transitIndex can still be -1 here; the message is sent anyway and
                            // the handler ignores it.
                            bundle.putInt("transitIndex", transitIndex);
                            bundle.putString("transitInfo", returnedResp);
                            bundle.putInt("returnValue", 1);
                            bundle.putString("bodyStr", bodyStr);
                            msg.setData(bundle);
                            timerRequestHandler.sendMessage(msg);


                        }
                    } catch (JSONException e1) {
                    }
                }

            }
        }).start();
    }

    /**
     * Posts action "getthistransitinfo" with tripId as "transit_id", copies the reply object into
     * ProductProperty.TransitInfo and reacts to its status.
     */
    private void getTransitInfo(final String bodyStr) {


        new Thread(new Runnable() {
            public void run() {

                SharedPreferences prefs = context.getSharedPreferences(
                        "userPref", Context.MODE_PRIVATE);
                final String tel = prefs.getString("USERNAME", "");

                final String password = prefs.getString("PASSWORD", "");
                RequestBody formBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", tel)
                        .addFormDataPart("password", password)
                        .addFormDataPart("transit_id", tripId+"")
                        .addFormDataPart("action", "getthistransitinfo")
                        .build();

                String returnedResp=httpHandler.makeOKHttpRequest(formBody, ConstantUrl.DriverUrl);
                if(returnedResp != null){
                    int status;
                    Log.e("getTransitInfo resopnse", returnedResp);
                    // Replies of four characters or fewer are skipped, so only longer bodies reach
                    // the JSON parser.
                    if (returnedResp.length() > 4){
                        try {
                            JSONObject jsonObj = new JSONObject(returnedResp);

                            // A missing key throws and ends parsing, leaving fields assigned
                            // before it updated and later ones unchanged, so the order of these
                            // lines matters.
                            ProductProperty.TransitInfo.passenger_tel        = jsonObj.getString("passenger_tel");
                            ProductProperty.TransitInfo.passenger_name       = jsonObj.getString("passenger_name");
                            ProductProperty.TransitInfo.price                = jsonObj.getInt("price");
                            ProductProperty.TransitInfo.p_price              = jsonObj.getInt("p_price");
                            ProductProperty.TransitInfo.pause_minutes        = jsonObj.getInt("pause_minutes");
                            ProductProperty.TransitInfo.returned             = jsonObj.getInt("returned");
                            ProductProperty.TransitInfo.status               = jsonObj.getInt("status");
                            ProductProperty.TransitInfo.payment_mode         = jsonObj.getInt("payment_mode");
                            ProductProperty.TransitInfo.passenger_id         = jsonObj.getInt("passenger_id");
                            ProductProperty.TransitInfo.in_order             = jsonObj.getInt("in_order");
                            ProductProperty.TransitInfo.repealer             = jsonObj.getString("repealer");
                            ProductProperty.TransitInfo.subseed              = jsonObj.getInt("sub_seed");

                            status = ProductProperty.TransitInfo.status;
                            // Status 1 either broadcasts (positive tripId) or, for a positive
                            // "id", asks HttpHandler for the last transit; 2 broadcasts; 4
                            // notifies under id 3 and broadcasts; any other status does nothing.
                            switch (status){
                                case 1:
                                    if(tripId > 0)
                                        sendNewMessageBroadcast(1);
                                    else{
                                        if((jsonObj.getInt("id")) > 0) {
                                            ProductProperty.TransitInfo.payment_mode = jsonObj.getInt("payment_mode");

                                            httpHandler.getLastTransit(context);
                                        }
                                    }
                                    break;
                                case 2:
                                    sendNewMessageBroadcast(2);
                                    break;
                                case 4:
                                    sendNotification(bodyStr, -1, 3);
                                    sendNewMessageBroadcast(4);
                                    break;
                            }

                        }  catch (JSONException e1) {
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Lets any registered receiver react to a trip status change through the int extra "status".
     */
    private void sendNewMessageBroadcast(int transit_status) {
        Intent intent = new Intent("GCM_NEW_MESSAGE");

        intent.putExtra("status", transit_status);
        context.sendBroadcast(intent);
    }

    /**
     * notifId serves as both the PendingIntent request code and the notification id, so a later
     * call with the same id replaces the shown notification; value -1 means no custom sound, any
     * other value adds one.
     */
    private void sendNotification(String msg, int value, int notifId) {

        Intent intent = new Intent(this.context, com.obnolix.driver.SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent open the splash screen only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, notifId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri;
        NotificationCompat.Builder notificationBuilder;
        if(value == -1){
            notificationBuilder = new NotificationCompat.Builder(this.context)
                    .setSmallIcon(R.mipmap.notif)
                    .setContentTitle("OBNOLIX")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        } else {
            defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.getPackageName() + "/2131230722");
            notificationBuilder = new NotificationCompat.Builder(this.context)
                    .setSmallIcon(R.mipmap.notif)
                    .setContentTitle("OBNOLIX")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }
        // On API 16 and above the expanded notification shows the full message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.setBigContentTitle("OBNOLIX");
            bigStyle.bigText(msg);
            notificationBuilder.setStyle(bigStyle);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    /**
     * Returns true only when the top activity of the most recent task belongs to another package;
     * an empty task list counts as being in front.
     */
    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
