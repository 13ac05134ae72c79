package com.obnolix.driver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obnolix.driver.DataUtils.Driver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles one push message. It reads the message fields, then either re-logs in the driver or
 * starts a request chosen by type. Each request's tag routes its reply in getHttpResponse.
 */
public class FCMJobService extends JobService implements HttpHandler.HttpResponseInterface {

    String urlStr;
    String imageUri;
    String iconUri;
    String notifyId;
    String activity;
    String title;

    HttpHandler httpHandler;

    @Override
    public boolean onStartJob(JobParameters params) {

        if (httpHandler == null)
            httpHandler = new HttpHandler(this, this);

        // all the params are stored in a bundle within the original job
        Bundle bundle = params.getExtras();

        // Defaults are reset on every job because the fields persist across jobs on the same
        // instance.
        String message = "";
        String type = "0";
        urlStr = "";
        imageUri = "";
        iconUri = "";
        notifyId = "0";
        activity = "";
        title = "";

        if (bundle != null) {

            if (bundle.containsKey("jsonIncomingMessage")) {

                try {
                    JSONObject jsonObj = new JSONObject(bundle.getString("jsonIncomingMessage"));

                    message = "" + jsonObj.getString("body");
                    type = "" + jsonObj.getString("type");
                    urlStr = "" + jsonObj.getString("url");
                    imageUri = "" + jsonObj.getString("image");
                    iconUri = "" + jsonObj.getString("icon");
                    notifyId = "" + jsonObj.getString("notify_id");
                    activity = "" + jsonObj.getString("activityName");
                    title = "" + jsonObj.getString("title");

                    // The result is discarded. A non-numeric type throws NumberFormatException
                    // here, which the JSONException handler below does not catch.
                    Integer.parseInt(type);

                } catch (JSONException e) {
                    // Fields read before the missing key keep their new values; the rest keep the
                    // defaults above.
                    e.printStackTrace();
                }

            } else {

                // Concatenating with "" turns an absent key into the text "null" rather than null.
                message = "" + bundle.get("gcm.notification.body");
                type = "" + bundle.get("gcm.notification.type");
                urlStr = "" + bundle.get("gcm.notification.url");
                imageUri = "" + bundle.get("gcm.notification.image");
                iconUri = "" + bundle.get("gcm.notification.icon");
                notifyId = "" + bundle.get("gcm.notification.notify_id");
                activity = "" + bundle.get("gcm.notification.activityName");
                title = "" + bundle.get("gcm.notification.title");

            }


            // A doLogin job with stored credentials only logs in and skips the type dispatch.
            if (bundle.containsKey("doLogin")) {

                boolean doLogin = bundle.getBoolean("doLogin", false);

                if (doLogin) {
                    String username = SharedPreferencesManager.read("USERNAME", "");
                    String password = SharedPreferencesManager.read("PASSWORD", "");

                    if (!username.equals("") && !password.equals("")) {
                        httpHandler.tryToLoginDriver(username, password);
                    }

                    // Returning false tells the dispatcher the job is finished and needs no
                    // reschedule.
                    return false;
                }
            }
        }

        // Only types 2, 3 and 6 start a request; others, including the default "0", do nothing.
        // The tag is the request name, a comma, then the message body.
        switch (Integer.parseInt(type)) {

            case 2:
                httpHandler.getThisTransitInfo("getthistransitinfo," + message);
                break;
            case 3:
                httpHandler.getTransitIfExist("getatransit," + message);
                break;
            case 6:
                //new transit info

                httpHandler.getNewTransitInfo("getnewinfo," + message);

                break;

        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void getHttpResponse(String tag, String result) {

        // Login replies need no handling here.
        if (tag.equals("login")) {

        } else {

            // contents[0] is the request name. contents[1] is the message body, up to any further
            // comma.
            String[] contents = tag.split(",");

            try {

                // This tag carries no comma suffix, so the whole tag is compared.
                if (tag.equals("getlasttransit")) {

                    // Only a JSON object is accepted; arrays and plain strings are ignored.
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject) {
                        // valid json object

                        Driver.TTransitInfo.setTransitInfo(result);

                        Intent intent = new Intent(this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                } else if (contents[0].equals("getthistransitinfo")) {

                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject) {
                        // valid json object

                        JSONObject jsonObj = new JSONObject(result);

                        Driver.TTransitInfo.passenger_tel = jsonObj.getString("passenger_tel");
                        Driver.TTransitInfo.passenger_name = jsonObj.getString("passenger_name");

                        Driver.TTransitInfo.price = jsonObj.getInt("price");
                        Driver.TTransitInfo.p_price = jsonObj.getInt("p_price");

                        Driver.TTransitInfo.pause_minutes = jsonObj.getInt("pause_minutes");
                        Driver.TTransitInfo.returned = jsonObj.getInt("returned");
                        Driver.TTransitInfo.status = jsonObj.getInt("status");
                        Driver.TTransitInfo.payment_mode = jsonObj.getInt("payment_mode");

                        Driver.TTransitInfo.in_order = jsonObj.getInt("in_order");
                        Driver.TTransitInfo.repealer = jsonObj.getString("repealer");
                        Driver.TTransitInfo.subseed = jsonObj.getInt("sub_seed");
                        Driver.TTransitInfo.remainedInorderTime = jsonObj.getInt("remaining_time");

                        // Sends a notification and broadcast 5 when remaining_time is 3 or less,
                        // in_order is 1 and status is at least 2.
                        if (Driver.TTransitInfo.remainedInorderTime <= 3 && Driver.TTransitInfo.in_order == 1 && Driver.TTransitInfo.status >= 2) {
                            ((ObnolixApplication) getApplication()).sendCustomNotification(getString(R.string.remained_time_str), urlStr, 20, iconUri, imageUri, title, activity + "Activity");

                            sendNewMessageBroadcast(5);

                        }

                        switch (Driver.TTransitInfo.status) {
                            case 1:
                                // With no local transit, the last transit is fetched only if the
                                // server's id is positive. Its reply returns under the
                                // "getlasttransit" tag.
                                if (Driver.TTransitInfo.id <= 0) {

                                    JSONObject jsonObj2 = new JSONObject(result);

                                    if (jsonObj2.getInt("id") > 0) {

                                        Driver.TTransitInfo.payment_mode = jsonObj2.getInt("payment_mode");
                                        httpHandler.getLastTransit();

                                    }
                                } else {
                                    sendNewMessageBroadcast(1);
                                }
                                break;

                            case 2:
                                sendNewMessageBroadcast(2);
                                break;

                            case 4:
                                // The status-4 notification is shown only when another app is on
                                // top; the broadcast is always sent.
                                if (isApplicationBroughtToBackground()) {
                                    ((ObnolixApplication) getApplication()).sendCustomNotification(contents[1], urlStr, 40, iconUri, imageUri, title, activity + "Activity");
                                }
                                sendNewMessageBroadcast(4);
                                break;

                        }

                    }

                } else if (contents[0].equals("getatransit")) {

                    JSONArray jsonarray = new JSONArray(result);

                    if (jsonarray.length() > 0) {

                        String newTransitMsg = getString(R.string.exist_new_trip);

                        // Rejected ids are one stored string (" 12 15"), checked for each whole
                        // trip id. An empty value disables the filtering.
                        String rejectedTransitIds = SharedPreferencesManager.read("rejected_transitIds", "");


                        Boolean isRejected = false;
                        if (!rejectedTransitIds.equals(""))
                            isRejected = true;

                        ArrayList<JSONObject> tripsList = new ArrayList<>();

                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonObject = jsonarray.getJSONObject(i);

                            if (isRejected) {
                                if (!(rejectedTransitIds + " ").contains(" " + jsonObject.getString("id") + " ")) {
                                    tripsList.add(jsonObject);
                                }
                            } else {
                                tripsList.add(jsonObject);
                            }
                        }


                        if (tripsList.size() > 0) {

                            if (isApplicationBroughtToBackground()) {
                                // One trip names its destination; several trips show their count.
                                newTransitMsg = (tripsList.size() == 1) ? getString(R.string.to_dst_address) + " " + tripsList.get(0).getString("dst_title") : tripsList.size() + " " + getString(R.string.multy_exist_new_trip);

                                ((ObnolixApplication) getApplication()).sendCustomNotification(newTransitMsg, urlStr, 30, iconUri, imageUri, title, activity + "Activity");
                            }

                            openNewRequestActivity(tripsList);

                        }

                    }

                } else if(contents[0].equals("getnewinfo")){

                    Intent intent = new Intent(this, EditTransitDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("json", result);
                    startActivity(intent);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true when the top task belongs to another package, and false when no task is
     * returned.
     */
    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getNullHttpResponse(String tag) {

    }

    private void openNewRequestActivity(final ArrayList<JSONObject> tripsList) {
        Log.d("tripsListtripsList", tripsList.toString());
        // Does nothing while a request activity is showing, unless its reject dialog is open.
        if (!Driver.TTransitInfo.isInNewRequestActivity || Driver.TTransitInfo.rejectDialogIsOpen) {
            if (Driver.TTransitInfo.requestActivity != null) {
                Log.e("isInNewRequestActivity", "finish");
                // open home once the running request activity has finished
                ((NewRequestActivity) Driver.TTransitInfo.requestActivity).handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            Intent goToHomeIntent = new Intent(FCMJobService.this, HomeActivity.class);
                            goToHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            goToHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            goToHomeIntent.putExtra("newTransitObjectInfo", tripsList.toString());
                            startActivity(goToHomeIntent);
                        }

                        return true;
                    }
                });
                ((NewRequestActivity) Driver.TTransitInfo.requestActivity).finish();

            } else {
                Intent goToHomeIntent = new Intent(FCMJobService.this, HomeActivity.class);
                goToHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToHomeIntent.putExtra("newTransitObjectInfo", tripsList.toString());
                startActivity(goToHomeIntent);
            }
        }
    }

    private void sendNewMessageBroadcast(int type) {
        // The status extra is 1, 2 or 4 to mirror the transit status, or 5 when little order time
        // remains.
        Intent i = new Intent("FCM_NEW_MESSAGE");
        i.putExtra("status", type);
        sendBroadcast(i);
    }
}
