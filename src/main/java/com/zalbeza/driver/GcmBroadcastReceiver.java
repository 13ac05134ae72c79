/*
 * Handles incoming cloud messages for the driver app. It reads a numeric type and a body from the
 * message extras, then shows notifications, starts screens or asks the server for trip data.
 * Server calls run on new threads that read the stored credentials from the "userPref" preferences
 * and post results back through a Handler built in onReceive, so activities are started on the
 * receiver's thread. The fields, which every onReceive overwrites, and
 * ProductProperty.TransitInfo, which getTransitInfo fills from the server reply, hold the shared
 * state.
 */
package com.zalbeza.driver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnolix.driver.R;
import com.google.android.gms.gcm.GcmReceiver;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends GcmReceiver {

    /**
     * Context of the latest broadcast; the worker threads and notification helpers all read it, so
     * it has to be set before any of them runs.
     */
    Context mContext;
    /**
     * Created once per receiver instance and reused by every server call below.
     */
    HttpHandler httpHandler;

    private Handler handler;
    @Override
    public void onReceive(Context context, Intent intent) {

        mContext= context;
        if(httpHandler==null)
            httpHandler=new HttpHandler();
        // Replaced on every broadcast; this callback reacts only to returnValue 9, which opens the
        // map screen as a new task, and returns true for any other code.
        httpHandler.handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int returnValue = msg.getData().getInt("returnValue");
                switch (returnValue) {
                    case 9:
                        Intent mapIntent = new Intent(mContext, com.obnolix.driver.MapActivity.class);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(mapIntent);
                        break;
                }
                return true;
            }
        });
        // Built without a Looper argument on the thread running onReceive, so messages posted from
        // the worker threads are handled back on that thread. Code 1 comes from getTransitIfExist
        // and code 9 opens the map; code 2, sent by getTransitInfo, matches no case here.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int returnValue = msg.getData().getInt("returnValue");
                switch (returnValue) {
                    case 1:
                        int transitIndex = msg.getData().getInt("transitIndex");
                        // getTransitIfExist leaves the index at -1 when every returned transit was
                        // already rejected, so nothing is shown.
                        if (transitIndex == -1)
                            break;
                        // Posts a silent notification (type -1, id 1) only when another app's
                        // activity is on top.
                        if (isApplicationBroughtToBackground())
                            sendNotification(msg.getData().getString("bodyStr"), -1, 1);
                        // The parse only feeds the log line; a JSONException is printed and the
                        // flow goes on to open the screen.
                        try {
                            JSONArray jsonArray=new JSONArray(msg.getData().getString("transitInfo"));
                            String passenger_name = jsonArray.getJSONObject(transitIndex).getString("passenger_name");
                            String p_price = jsonArray.getJSONObject(transitIndex).getString("p_price");
                            Log.e("mmmmmmmm","Request is ready"+passenger_name+" "+p_price+" "+ProductProperty.Driver.isRequestActivityShowing);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The request screen is opened only while
                        // ProductProperty.Driver.isRequestActivityShowing is false, so a second
                        // request does not start another copy.
                        if(!ProductProperty.Driver.isRequestActivityShowing){
                            Log.e("response=1","Request class");

                            Intent intent = new Intent(mContext,
                                    com.obnolix.driver.NewRequestActivity.class);
                            intent.putExtra("transitInfo", msg.getData().getString("transitInfo"));
                            intent.putExtra("transitIndex", transitIndex);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if(!ProductProperty.Driver.isRequestActivityShowing)
                                mContext.startActivity(intent);

                            // One second after the start, a Timer thread broadcasts the same
                            // transit list and index with action OpenRequestActivity, so a
                            // receiver registered for that action gets the data after the activity
                            // start.
                            Intent intent2 = new Intent();
                            intent2.setAction("OpenRequestActivity");
                            intent2.putExtra("transitInfo", msg.getData().getString("transitInfo"));
                            intent2.putExtra("transitIndex", transitIndex);
                            int initialDelay = 1000;
                            Timer  mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    mContext.sendBroadcast(intent2);
                                }
                            }, initialDelay);

                        }
                        break;
                    case 9:
                        Intent mapIntent = new Intent(mContext, com.obnolix.driver.MapActivity.class);
                        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(mapIntent);

                        break;
                }
                return true;
            }
        });
        // Every value is turned into a string with + "", so a missing key becomes the text "null".
        // An intent without extras (a registration or deleted-messages intent) reads as empty.
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String typeStr = bundle.get("gcm.notification.type") + "";
        String bodyStr = bundle.get("gcm.notification.body") + "";
        Log.e("eeeeee",typeStr+"iiiiii");
        // A missing or non-numeric type counts as -1.
        int type = typeStr.matches("-?\\d+") ? Integer.parseInt(typeStr) : -1;
        // Any type outside 0 to 6, including the -1 for a missing or non-numeric type, falls to
        // default and does nothing.
        switch (type) {
            case 0://simple notification
                sendNotification(bodyStr, 0, 0);
                break;
            case 1://notification with sound that opens a url
                String urlStr = bundle.get("gcm.notification.url") + "";
                sendNotificationToOpenBrowser(bodyStr, urlStr);
                break;
            case 2:
                // Foreground state is taken now, before the worker thread starts; getTransitInfo
                // uses it to decide whether a status-4 trip gets its extra notification.
                boolean notBackground = false;
                if (!isApplicationBroughtToBackground())
                    notBackground = true;
                // Id 2 with the sound, so it replaces any earlier notification with id 2.
                sendNotification(bodyStr, 0, 2);
                getTransitInfo(bodyStr,notBackground);
                break;
            case 3:
                // Fetches the open transit list; the handler then opens the request screen for the
                // first transit not yet rejected.
                getTransitIfExist(bodyStr);
                break;
            case 4://GPS issue: ongoing notification and error dialog
                createGPSNotification(bodyStr);
                // Besides the ongoing notification, an error screen is opened at once, carrying
                // the message body as its msg extra.
                Intent i = new Intent(mContext, com.obnolix.driver.NoUpdatingInternetErrorActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("msg", bodyStr);
                mContext.startActivity(i);

                break;
            case 5:
                // Id 5 with the sound; the "NewMsg" broadcast then carries the text to any
                // receiver registered for that action.
                sendNotification(bodyStr, 0, 5);
                Intent intentNewMsg = new Intent("NewMsg");
                // A fixed label is stripped from the text before it is broadcast.
                intentNewMsg.putExtra("msg", bodyStr.replace("مسافر:",""));
                mContext.sendBroadcast(intentNewMsg);

                break;
            case 6:
                sendNotification(bodyStr, 0, 6);
                getNewTransitInfo();
                break;
            default:
                break;

        }
        // Called after the dispatch so GcmReceiver's own handling of the intent still runs.
        super.onReceive(context, intent);
    }

    /**
     * Posts the stored credentials with action getnewinfo on a new thread; a reply longer than
     * four characters is handed as the json extra to EditTransitDialog, started as a new task. A
     * null reply ends the thread with no action.
     */
    private void getNewTransitInfo() {
        new Thread(new Runnable() {

            public void run() {

                // Missing credentials are sent as empty strings.
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                final String userName = userPref.getString("USERNAME", "");
                final String password = userPref.getString("PASSWORD", "");


                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getnewinfo")
                        .build();
                String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                if (returnedResp == null)
                    return;
                Log.e("getTransitInfo", returnedResp + "");
                if (returnedResp.length() > 4) {
                    Intent i = new Intent(mContext, EditTransitDialog.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("json", returnedResp);
                    mContext.startActivity(i);

                }
            }
        }).start();
    }

    /**
     * Loads the trip whose id is in ProductProperty.TransitInfo.id, copies each field of the reply
     * into ProductProperty.TransitInfo, then acts on its status with GCM_NEW_MESSAGE broadcasts.
     * The Message and Bundle are created on the caller's thread and filled from the worker.
     */
    private void getTransitInfo(final String bodyStr, final boolean notBackground) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        new Thread(new Runnable() {

            public void run() {

                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                final String userName = userPref.getString("USERNAME", "");
                final String password = userPref.getString("PASSWORD", "");


                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("transit_id", ProductProperty.TransitInfo.id + "")
                        .addFormDataPart("action", "getthistransitinfo")
                        .build();

                String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                if (returnedResp != null) {
                    Log.e("getTransitInfo", returnedResp + "");
                    // Replies of four characters or fewer are ignored.
                    if (returnedResp.length() > 4) {
                        try {
                            // A missing key or wrong type throws JSONException, which is
                            // swallowed: fields copied before it keep their new values and the
                            // status step is skipped.
                            JSONObject c = new JSONObject(returnedResp);
                            ProductProperty.TransitInfo.passenger_tel = c.getString("passenger_tel");
                            ProductProperty.TransitInfo.passenger_name = c.getString("passenger_name");
                            ProductProperty.TransitInfo.price = c.getInt("price");
                            ProductProperty.TransitInfo.p_price = c.getInt("p_price");
                            ProductProperty.TransitInfo.pause_minutes = c.getInt("pause_minutes");
                            ProductProperty.TransitInfo.returned = c.getInt("returned");
                            ProductProperty.TransitInfo.status = c.getInt("status");
                            ProductProperty.TransitInfo.payment_mode = c.getInt("payment_mode");
                            ProductProperty.TransitInfo.passenger_id = c.getInt("passenger_id");
                            ProductProperty.TransitInfo.in_order = c.getInt("in_order");
                            ProductProperty.TransitInfo.repealer = c.getString("repealer");
                            ProductProperty.TransitInfo.subseed = c.getInt("sub_seed");
                            // Seconds become whole minutes by integer division: 170 s gives 2, 239
                            // s gives 3, 240 s gives 4.
                            ProductProperty.TransitInfo.remainedInorderTime = c.getInt("remaining_time") / 60;
                            // Warns with notification id 0 and broadcasts status 5 when at most
                            // three whole minutes remain and in_order is 1; with 239 s the test is
                            // 3 <= 3 and passes.
                            if (c.getInt("remaining_time") / 60 <= 3 && ProductProperty.TransitInfo.in_order == 1) {
                                sendNotification(mContext.getString(R.string.remained_time_str), 0, 0);
                                sendNewMessageBroadcast(5);
                            }
                            switch (ProductProperty.TransitInfo.status) {
                                case 1:
                                    // With no local trip id yet, a positive id in the reply
                                    // re-sets payment_mode and calls httpHandler.getLastTransit;
                                    // either way the method returns without the status-1
                                    // broadcast.
                                    if (ProductProperty.TransitInfo.id <= 0) {
                                        if (c.getInt("id") > 0) {
                                            ProductProperty.TransitInfo.payment_mode = c.getInt("payment_mode");
                                            httpHandler.getLastTransit(mContext);
                                        }
                                        return;
                                    }

                                    // Only reached when a local trip id already exists.
                                    sendNewMessageBroadcast(1);
                                    break;

                                case 2:


                                    sendNewMessageBroadcast(2);
                                    // Same message as status 3, but status 2 also broadcasts
                                    // first.
                                    bundle.putInt("returnValue", 2);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                    break;

                                case 3:

                                    bundle.putInt("returnValue", 2);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                    break;
                                case 4:

                                    // Status 4 posts a silent notification with id 3 only if the
                                    // app was in front when the message arrived; the broadcast
                                    // goes out either way.
                                    if (notBackground)
                                        sendNotification(bodyStr, -1, 3);
                                    sendNewMessageBroadcast(4);
                                    break;
                            }
                        } catch (JSONException e) {

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Broadcasts the status under action GCM_NEW_MESSAGE to whatever receivers are registered for
     * it.
     */
    private void sendNewMessageBroadcast(int status) {
        Intent intent = new Intent("GCM_NEW_MESSAGE");
        intent.putExtra("status", status);
        mContext.sendBroadcast(intent);
    }

    /**
     * Requests the open transits with action getatransit, picks the first one whose id is not
     * listed in rejected_transitIds, and posts returnValue 1 with that index, the raw JSON and the
     * body to the handler. An empty array or a null reply posts nothing, and a parse error is
     * swallowed.
     */
    private void getTransitIfExist(final String bodyStr) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        new Thread(new Runnable() {

            public void run() {

                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                final String userName = userPref.getString("USERNAME", "");
                final String password = userPref.getString("PASSWORD", "");


                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getatransit")
                        .build();

                String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                Log.e("getatransit",""+returnedResp);
                if (returnedResp == null)
                    return;

                try {
                    JSONArray jsonArray = new JSONArray(returnedResp);
                    if(jsonArray.length()>0)
                    {
                        int newTransitIndex=-1;
                        //ids of previously rejected transits; pick the first transit not among them
                        String rejected_transitId = userPref.getString("rejected_transitIds", "");
                        Log.e("response=",rejected_transitId);
                        // Example: with stored " 12 15" and returned ids 12, 3, index 1 is picked;
                        // with returned ids 12, 15 the index stays -1.
                        if(!rejected_transitId.equals(""))
                        {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String transitId = jsonArray.getJSONObject(i).getString("id");
                                // Ids are stored space-separated (" 12 15"), so a whole id is
                                // matched: id 1 is not taken as rejected when 12 was.
                                if(!(rejected_transitId + " ").contains(" " + transitId + " "))
                                {
                                    newTransitIndex=i;
                                    break;
                                }

                            }
                        }
                        else
                            newTransitIndex=0;
                        // With no stored rejections the first transit, index 0, is used.
                        bundle.putInt("transitIndex", newTransitIndex);
                        bundle.putString("transitInfo", returnedResp);
                        bundle.putInt("returnValue", 1);
                        bundle.putString("bodyStr", bodyStr);
                        msg.setData(bundle);
                        handler.sendMessage(msg);


                    }
                }catch (JSONException e){

                }

            }
        }).start();
    }

    /**
     * Posts an ongoing notification with id 2000 whose tap opens the system location settings;
     * GpsLocationReceiver cancels the same id once location is back on.
     */
    void createGPSNotification(String bodyStr) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.notif)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(bodyStr)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        // BigTextStyle shows the whole body on API 16 and up; older versions show only the
        // one-line text.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("DRIVERAPP");
            bigTextStyle.bigText(bodyStr);
            notificationBuilder.setStyle(bigTextStyle);
        }
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(2000 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds a notification that opens SplashActivity with FLAG_ACTIVITY_CLEAR_TOP. A type of -1
     * makes it silent, and any other type plays the raw command sound. notificationId is both the
     * PendingIntent request code and the notification id, so a later call with the same id
     * replaces the earlier one.
     */
    private void sendNotification(String message, int type,int notificationId) {
        Intent intent = new Intent(mContext, com.obnolix.driver.SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder=null;
        if(type==-1)
            notificationBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.mipmap.notif)
                    .setContentTitle("DRIVERAPP")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        else {
            Uri defaultSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.command);
            notificationBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.mipmap.notif)
                    .setContentTitle("DRIVERAPP")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("DRIVERAPP");
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
        }


        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    private void sendNotificationToOpenBrowser(String message, String urlStr) {

        // nextInt(70) + 10 gives ids 10 to 79, so URL notifications usually keep separate ids; two
        // that draw the same number replace each other.
        int notificationId = new Random().nextInt(70) + 10;
        Intent notificationIntent;
        notificationIntent = new Intent(Intent.ACTION_VIEW);
        // A message without the url key arrives here as the text "null", as read in onReceive.
        notificationIntent.setData(Uri.parse(urlStr));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId /* Request code */, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.command);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.notif)
                .setContentTitle("DRIVERAPP")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("DRIVERAPP");
            bigTextStyle.bigText(message);
            notificationBuilder.setStyle(bigTextStyle);
        }


        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns true only when the top activity of the most recent task belongs to another package;
     * an empty task list, or the app's own activity on top, gives false. On newer Android,
     * getRunningTasks may list only the caller's own tasks.
     */
    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
                return true;
            }
        }

        return false;
    }

}
