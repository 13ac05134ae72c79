/*
 * Sends multipart form POSTs and plain GETs to the driver backend on a background thread and hands
 * each reply back through HttpResponseInterface, tagged with an action label the caller chooses.
 * Most request builders read the stored tel and password from SharedPreferencesManager, add an
 * "action" form field and pass a label to sendRequest. sendRequest runs makeOKHttpRequest on a new
 * thread and posts the result to a Handler on the calling thread. For POST replies that Handler
 * logs out on a 401 and shows any server alert. On a successful login it also copies the profile
 * into the static Driver.DriverInfo fields and preferences before notifying the listener.
 */
package com.obnolix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpHandler {

    /**
     * Used to start the login screen on a 401, to show toasts and dialogs, and to read the device
     * id. When null, the 401 and alert paths do nothing, but generateClientId would fail on it.
     */
    private Context mContext;
    /**
     * May be null for sendRequest, which checks it before every call; sendGetRequest uses it
     * without a check, so it must be set there.
     */
    private HttpHandler.HttpResponseInterface httpResponseInterface;

    public HttpHandler(Context context, HttpHandler.HttpResponseInterface HttpResponseInterface) {
        this.httpResponseInterface = HttpResponseInterface;
        mContext = context;
    }

    /**
     * Both methods run on the thread that issued the request. The first receives the label and the
     * raw body; the second runs when the request produced no result (an IOException).
     */
    public interface HttpResponseInterface {
        void getHttpResponse(String action, String result);

        void getNullHttpResponse(String action);
    }

    //******************************************************************************* Requests

    public String makeOKHttpRequest(RequestBody body, String urlAddress) {

            // Blocking POST: execute() waits for the whole reply, so this must run off the main
            // thread, as sendRequest arranges. A new client is built per call, so nothing is
            // pooled between requests. Every status other than 401, error codes included, returns
            // the body unchanged. A network or read failure returns null, which sendRequest
            // reports as returnValue 0.
            try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urlAddress)
                    .post(body)
                    .addHeader("referer", "driver-app.example")
                    .build();

                Response response=okHttpClient.newCall(request).execute();
            // string() reads the entire body into memory before the status is checked, so even a
            // 401 body is downloaded first.
            String result = response.body().string();
                int code = response.code();
                // an unauthorized response is reported as "401" instead of its body
                if(code == 401){
                // A caller cannot tell this replacement from a body that is literally the text
                // 401; sendRequest treats both as an expired session.
                result ="401";
            }
                response.body().close();
                return result;

        } catch (IOException e) {



            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the POST path there is no status check, so an error page comes back as an ordinary
     * body. Null is returned only when an IOException occurs.
     */
    public  String makeGetOKHttpRequest(String url) {


        try {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder().url(url).get().build();

            Response response = client.newCall(request).execute();

            return response.body().string();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Fire-and-forget: returns at once, and the listener is called later with requestAction as the
     * label. The label need not match the server's "action" field. Example: getLastTransit posts
     * action "retrieveRecentTrip" but the listener sees "getlasttransit".
     */
    public void sendRequest(final String requestAction, final String requestUrl, final RequestBody requestBody) {

        // Handler(Callback) binds to the Looper of the thread calling sendRequest, so this method
        // must be called from a Looper thread. That thread then runs the listener, dialogs and
        // startActivity.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // getInt yields 0 when the key is absent. Here 0 means the request returned null,
                // and 1 means "returnedResp" holds a non-null body.
                switch (msg.getData().getInt("returnValue")) {
                    case 0:
                        if (httpResponseInterface != null) {
                            httpResponseInterface.getNullHttpResponse(requestAction);

                        }
                        break;
                    case 1:
                        String responseStr = "None";
                        try {
                            responseStr = msg.getData().getString("returnedResp");
                            // The worker only sends 1 with a non-null result, so equals() cannot
                            // meet null here.
                            if (responseStr.equals("401")){
                                // session is no longer valid: log out and go back to the login screen
                                if (mContext!=null){
                                    try {
                                        // The account is cleared and the login screen started
                                        // before the cast to Activity. A non-Activity context
                                        // therefore still logs out and only skips finish(). In
                                        // every 401 case the listener is never called.
                                        SharedPreferencesManager.exitAccount();
                                        mContext.startActivity(new Intent(mContext, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        ((Activity) mContext).finish();
                                    }catch (ClassCastException e){
                                        return true;
                                    }
                                }else {
                                    return true;
                                }
                            }else {

                                // nextValue reports the top-level type, so only objects are
                                // checked for msg_type and arrays pass straight on. A body that is
                                // not valid JSON may throw here. Like any JSONException below,
                                // that skips the listener entirely.
                                Object json = new JSONTokener(responseStr).nextValue();
                                if (json instanceof JSONObject) {
                                    JSONObject jsonObject = new JSONObject(responseStr);
                                    // isNull is true for a missing key and for JSON null, so the
                                    // alert needs a real msg_type. It is suppressed only when the
                                    // label is exactly "setstatus".
                                    if (!jsonObject.isNull("msg_type")&&!requestAction.equals("setstatus")) {
                                        showJsonMessageAlert(jsonObject.getInt("msg_type"), jsonObject.getString("msg"));
                                    }

                                }
                                // The label, not the URL, selects this branch, so both
                                // tryToLoginDriver and tryToLogin reach it. The body is parsed
                                // again, and a non-object body throws into the catch.
                                if (requestAction.equals("login")) {
                                    JSONObject jsonObject = new JSONObject(responseStr);
                                    // getString throws if "status" is missing. Any reply that
                                    // carries an "action" key skips the profile copy but still
                                    // reaches the listener.
                                    if (!jsonObject.has("action") && jsonObject.getString("status").equals("ok")) {

                                        // Each getString/getInt throws on a missing key. One
                                        // absent field aborts the copy midway: earlier DriverInfo
                                        // fields hold new values, later ones keep old values, no
                                        // preferences are written and the listener is not called.
                                        Driver.DriverInfo.fname = jsonObject.getString("fname");
                                        Driver.DriverInfo.driverId = jsonObject.getString("id");
                                        Driver.DriverInfo.lname = jsonObject.getString("lname");
                                        Driver.DriverInfo.email = jsonObject.getString("email");
                                        Driver.DriverInfo.gender = jsonObject.getInt("gender");
                                        Driver.DriverInfo.address = jsonObject.getString("address");
                                        Driver.DriverInfo.car_mode = jsonObject.getString("car_mode");
                                        Driver.DriverInfo.hash = jsonObject.getString("hash");
                                        Driver.DriverInfo. car_name = jsonObject.getString("car_name");
                                        Driver.DriverInfo. car_model = jsonObject.getString("car_model");
                                        Driver.DriverInfo. credit = jsonObject.getInt("credit");
                                        Driver.DriverInfo. avatar = jsonObject.getString("avatar");
                                        Driver.DriverInfo. pelak = jsonObject.getString("pelak");
                                        Driver.DriverInfo. transit_id = jsonObject.getString("transit_id");
                                        Driver.DriverInfo. total_distance = jsonObject.getString("total_distance");
                                        Driver.DriverInfo. driverstatus = jsonObject.getString("driver_status");
                                        Driver.DriverInfo. total_transit = jsonObject.getString("total_transit");
                                        Driver.DriverInfo. total_vote = jsonObject.getString("total_vote");
                                        Driver.DriverInfo.taxi_service_id = jsonObject.getString("taxi_service_id");
                                        Driver.DriverInfo.driver_code = jsonObject.getString("driver_code");
                                        Driver.DriverInfo.avg_rate = jsonObject.getString("avg_rate");
                                        Driver.DriverInfo.service_status = jsonObject.getInt("service_status");
                                        Driver.DriverInfo.enConfig =jsonObject.getJSONObject("e_config");
                                        // "info_status" arrives as a string that itself holds
                                        // JSON, so it is parsed a second time.
                                        Driver.DriverInfo.notActiveMsg = new JSONObject(jsonObject.getString("info_status"));

                                        // Numeric flags become booleans by comparison. Example:
                                        // is_taxi 1 gives true, while 0 or 2 give false. credit
                                        // 250 is stored as the string "250", and any nonzero
                                        // gender stores isLady true.
                                        SharedPreferencesManager.write("last_transit", jsonObject.getString("transit_id"));
                                        SharedPreferencesManager.write("is_taxi", jsonObject.getInt("is_taxi") == 1);
                                        SharedPreferencesManager.write("AutoAccept", jsonObject.getInt("auto_accept") == 1);
                                        SharedPreferencesManager.write("extra_info_link", jsonObject.getString("extra_info_link"));
                                        SharedPreferencesManager.write("extra_info", jsonObject.getString("extra_info"));
                                        SharedPreferencesManager.write("driverStatus", Driver.DriverInfo.driverstatus);
                                        SharedPreferencesManager.write("today", jsonObject.getString("today"));
                                        SharedPreferencesManager.write("fname", Driver.DriverInfo.fname);
                                        SharedPreferencesManager.write("lname", Driver.DriverInfo.lname);
                                        SharedPreferencesManager.write("email", Driver.DriverInfo.email);
                                        SharedPreferencesManager.write("credit", "" + Driver.DriverInfo.credit);
                                        SharedPreferencesManager.write("isLady", Driver.DriverInfo.gender != 0);
                                        SharedPreferencesManager.write("AVATAR", jsonObject.getString("avatar"));
                                        SharedPreferencesManager.write("DriverId", Driver.DriverInfo.driverId);
                                        SharedPreferencesManager.writeActiveMapIndex(jsonObject.getInt("map_index"));

                                        SharedPreferencesManager.write("push_item",jsonObject.getString("push_item"));

                                        // When style is missing or null, the previous isNight
                                        // value is kept. Style 1 stores false, and any other
                                        // number stores true.
                                        if (!jsonObject.isNull("style")){
                                            SharedPreferencesManager.write("isNight", jsonObject.getInt("style") != 1);
                                        }

                                        // "wait" is required, since getString throws without it.
                                        // An empty string shows no dialog. A BadTokenException,
                                        // thrown when the context's window is gone, is swallowed
                                        // so the login still finishes.
                                        String message = jsonObject.getString("wait");
                                        if (!message.equals("")) {
                                            try {
                                                CustomInformationDialog customInformationDialog = new CustomInformationDialog(mContext, message);
                                                customInformationDialog.show();
                                            } catch (WindowManager.BadTokenException e) {
                                            }
                                        }
                                    }
                                }
                                // The listener runs last, after alerts and stored state, so it can
                                // rely on DriverInfo and preferences already being updated for a
                                // login.
                                if (httpResponseInterface != null) {
                                    httpResponseInterface.getHttpResponse(requestAction, responseStr);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return true;
            }
        });

        // A fresh Message and Bundle are made for every call. The worker fills them and sends them
        // exactly once.
        final Message msg = new Message();
        final Bundle bundle = new Bundle();

        // The blocking request runs on its own thread. Only the Message crosses back to the
        // Handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final String result = makeOKHttpRequest(requestBody, requestUrl);
                if (result != null) {
                    bundle.putString("returnedResp", result);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    bundle.putInt("returnValue", 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        }).start();
    }
    /**
     * Same thread and Handler pattern as sendRequest, but without 401 handling, JSON parsing or
     * alerts. The raw body goes straight to the listener, which must be non-null.
     */
    public void sendGetRequest(final String requestAction, final String requestUrl) {

        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.getData().getInt("returnValue")) {
                    case 0:
                        httpResponseInterface.getNullHttpResponse(requestAction);
                        break;
                    case 1:
                        String responseStr = "None";
                        responseStr = msg.getData().getString("returnedResp");
                        httpResponseInterface.getHttpResponse(requestAction, responseStr);

                        break;
                }
                return true;
            }
        });

        final Message msg = new Message();
        final Bundle bundle = new Bundle();

        new Thread(new Runnable() {
            @Override
            public void run() {

                final String result = makeGetOKHttpRequest(requestUrl);
                if (result != null) {
                    bundle.putString("returnedResp", result);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    bundle.putInt("returnValue", 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        }).start();
    }
    //******************************************************************************* login

    public void tryToLoginDriver(String userName, String password) {
        // Password login. An unset TOKEN is sent as an empty field, and platform looks like
        // "android 29" on SDK 29. The "login" label makes sendRequest store the profile when the
        // reply succeeds.
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("token", SharedPreferencesManager.read("TOKEN", ""))
                .addFormDataPart("action", "login")
                .addFormDataPart("version", ConstantsURL.version)
                .addFormDataPart("platform", "android " + android.os.Build.VERSION.SDK_INT);

         requestBodyBuilder.addFormDataPart("device_id", generateClientId());
        RequestBody body = requestBodyBuilder.build();

        sendRequest("login", ConstantsURL.doLogin, body);

    }

    /**
     * Same as tryToLoginDriver, except it sends the secret and an explicitly empty password, so
     * the server must accept the secret in its place.
     */
    public void tryToLogin(String tel, String secret) {
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", tel)
        .addFormDataPart("secret",secret)
                .addFormDataPart("password", "")
                .addFormDataPart("token", SharedPreferencesManager.read("TOKEN", ""))
                .addFormDataPart("action", "login")
                .addFormDataPart("version", ConstantsURL.version)
                .addFormDataPart("platform", "android " + android.os.Build.VERSION.SDK_INT);
        requestBodyBuilder.addFormDataPart("device_id", generateClientId());
        RequestBody body = requestBodyBuilder.build();

        sendRequest("login", ConstantsURL.doLogin, body);

    }
    /**
     * Builds the device_id sent at login from the system ANDROID_ID setting. It is shortened to
     * the length limit and prefixed according to whether a push token is stored.
     */
    public String generateClientId(){
        String id = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only longer ids are cut. Example: with a limit of 16, a 20-character id keeps its first
        // 16 characters, and shorter ids pass unchanged.
        if(id.length()>ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH)
            id = id.substring(0,ConstantsURL.MAX_MQTT_CLIENT_ID_LENGTH);
        // without a push token the device is reported with the "ios_" prefix
        if(SharedPreferencesManager.read("TOKEN","").equals("null")
                || SharedPreferencesManager.read("TOKEN",null)==null
                ||SharedPreferencesManager.read("TOKEN","").trim().equals(""))
            return "ios_"+id;
        else
            return "android_"+id;
    }

    /**
     * Sends only tel and action "getkey", with no stored credentials. The reply reaches the
     * listener under the "getkey" label, along with any msg_type alert.
     */
    public void tryToGetCode(String userName) {

        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("action", "getkey");
        RequestBody body = requestBodyBuilder.build();
        sendRequest("getkey", ConstantsURL.getLoginCode, body);

    }

    //******************************************************************************* Show Alert

    void showJsonMessageAlert(int msgType, String message) {


         // msg_type 0 shows a short toast and 1 shows a dialog. Any other type is ignored, as is a
         // null context.
         if (mContext==null) return;
        switch (msgType) {
            case 0:
                Log.e("123456","iuiuiuiui");

                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                try {
                    // A BadTokenException means the context's window can no longer host a dialog;
                    // it is swallowed so the reply handling goes on.
                    CustomInformationDialog customInformationDialog = new CustomInformationDialog(mContext, message);
                    customInformationDialog.show();
                } catch (WindowManager.BadTokenException e) {
                }
                break;
        }
    }



    //******************************************************************************* Driver Request

    public void startWork(String other,String traffic,boolean status,
                          String isGold, String isRed,String isNormal,String evenOdd) {
        // Missing credentials are sent as empty strings. The status field is inverted: true sends
        // "0" and false sends "1".
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "setstatus")
                .addFormDataPart("status", status ? "0" : "1");

        // The three optional fields are sent together or not at all. A null in any one of them
        // omits all three.
        if (evenOdd!=null&&other!=null&&traffic!=null){
            requestBodyBuilder.addFormDataPart("even_odd", evenOdd );
            requestBodyBuilder.addFormDataPart("other",(other) );
            requestBodyBuilder.addFormDataPart("traffic", (traffic) );
        }
        RequestBody body = requestBodyBuilder.build();
        // isGold, isRed and isNormal never reach the server; they travel only in this label. A
        // null argument becomes the text null. Example: traffic "1", isGold "0" gives
        // {"traffic":"1","isGold":"0",...}.
        String sendActiveParams = "{\"traffic\":\""+traffic+"\",\"isGold\":\""+isGold+"\",\"isRed\":\""+isRed+
                "\",\"isNormal\":\""+isNormal+"\",\"hasEvenOdd\":\""+ evenOdd +"\"}";
        sendRequest(sendActiveParams, ConstantsURL.setStatus, body);
    }
    /**
     * The caller picks the label, so one request can serve several listeners.
     */
    void getTransitIfExist(String action) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getTripsInformation");
        RequestBody body = requestBodyBuilder.build();
        sendRequest(action, ConstantsURL.getTripsInformation, body);
    }

    /**
     * Like getTransitIfExist, but asks for the newer trip info on its own URL, with a
     * caller-chosen label.
     */
    void getNewTransitInfo(String action) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getTripNewInfo");
        RequestBody body = requestBodyBuilder.build();
        sendRequest(action, ConstantsURL.getTripNewInformation, body);
    }
    /**
     * Sends Driver.TTransitInfo.id as trip_id, so the current trip must be set before this call.
     */
    public void getThisTransitInfo(String action) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("trip_id", "" + Driver.TTransitInfo.id)
                .addFormDataPart("action", "getThisTripInfo");
        RequestBody body = requestBodyBuilder.build();
        sendRequest(action, ConstantsURL.getThisTripInformation, body);

    }

    /**
     * The fixed label "getlasttransit" differs from the server action "retrieveRecentTrip";
     * listeners match on the label.
     */
    void getLastTransit() {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "retrieveRecentTrip");
        RequestBody body = requestBodyBuilder.build();
        sendRequest("getlasttransit", ConstantsURL.getLastTrip, body);
    }

    /**
     * Fetches the general chat list, with no trip id, under the "getmsg" label.
     */
    public void getMsgList() {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getChatMsg");

        RequestBody body = requestBodyBuilder.build();
        sendRequest("getmsg", ConstantsURL.getChatMessages, body);
    }

    /**
     * Uses the same URL and action as getMsgList but adds trip_id and is_booking=1. The label
     * "getReserveMsg" keeps the two replies apart.
     */
    public void getReserveMsgList(String transit_id) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getChatMsg")
                .addFormDataPart("trip_id", transit_id)
                .addFormDataPart("is_booking", "1");

        RequestBody body = requestBodyBuilder.build();
        sendRequest("getReserveMsg", ConstantsURL.getChatMessages, body);
    }


    /**
     * Ends the trip held in Driver.TTransitInfo.id, sent under the field name trip_id.
     */
    public void finishTransit() {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "finishThisTrip")
                .addFormDataPart("trip_id", String.valueOf(Driver.TTransitInfo.id));
        RequestBody body = requestBodyBuilder.build();
        sendRequest("finishthistransit", ConstantsURL.finishThisTrip, body);
    }

    /**
     * Sends the current id under the field name transit_id, not trip_id, which is what the
     * informThePassenger action reads.
     */
    public void reachedTaxi() {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "informThePassenger")
                .addFormDataPart("transit_id", String.valueOf(Driver.TTransitInfo.id));
        RequestBody body = requestBodyBuilder.build();
        sendRequest("receivealarm", ConstantsURL.sendArrivalAlarm, body);
    }


    /**
     * "reason" is added only for a non-null description; an empty string is still sent.
     */
    public void cancelTransit(String description) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "cancelThisTrip")
                .addFormDataPart("trip_id", String.valueOf(Driver.TTransitInfo.id));
        if (description != null)
            requestBodyBuilder.addFormDataPart("reason", description);
        RequestBody body = requestBodyBuilder.build();
        sendRequest("cancelthistransit", ConstantsURL.cancelThisTrip, body);
    }

    /**
     * Takes the trip id as an argument rather than reading the current trip, so the trip being
     * rejected need not be the active one.
     */
    public void sendRejectTransitReason(String description,String trip_id) {

        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "rejectthistrip")
                .addFormDataPart("trip_id", trip_id);
        if (description != null)
            requestBodyBuilder.addFormDataPart("reason", description);
        RequestBody body = requestBodyBuilder.build();
        sendRequest("rejectthistransit", ConstantsURL.rejectThisTrip, body);
    }

    /**
     * Like reachedTaxi, this sends the current trip under transit_id.
     */
    public void passengerBoarded() {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "passengerboarded")
                .addFormDataPart("transit_id", String.valueOf(Driver.TTransitInfo.id));
        RequestBody body = requestBodyBuilder.build();
        sendRequest("passengerboarded", ConstantsURL.passengerBoarded, body);

    }

    /**
     * week is sent as "type" and also used as the label. Example: week 1 is posted as type "1",
     * and the listener receives the action "1".
     */
    public void getIncomeReport(int week, String date) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getincomechart")
                .addFormDataPart("type", String.valueOf(week))
                .addFormDataPart("date", date);
        RequestBody body = requestBodyBuilder.build();
        sendRequest(String.valueOf(week), ConstantsURL.getIncomeChart, body);
    }

    /**
     * The int arguments are turned into text by concatenation. Example: gender 1 is sent as "1".
     */
    public void setProfileInfo(String nationalCode, String birthday, String phoneNumber, String zipCode, String address, int gender, String licenseDate, int licenseType, String email) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");

        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "setProfileInfo")
                .addFormDataPart("code_meli", nationalCode)
                .addFormDataPart("birthday", birthday)
                .addFormDataPart("phone_number", phoneNumber)
                .addFormDataPart("zip_code", zipCode)
                .addFormDataPart("address", address)
                .addFormDataPart("gender", "" + gender)
                .addFormDataPart("gavahiname_date", licenseDate)
                .addFormDataPart("gavahiname_type", "" + licenseType)
                .addFormDataPart("email", email);

        RequestBody body = requestBodyBuilder.build();
        sendRequest("setProfileInfo", ConstantsURL.editProfileSetInfo, body);
    }

    /**
     * Returns the stored profile under the "getProfileInfo" label.
     */
    public void getProfileInfo() {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        requestBodyBuilder.addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getProfileInfo");

        RequestBody body = requestBodyBuilder.build();
        sendRequest("getProfileInfo", ConstantsURL.editProfileGetInfo, body);
    }

    /**
     * Serializes a request body into a Buffer and reads it back as UTF-8 text, including the
     * multipart boundaries. An IOException yields the fixed text "did not work" instead of
     * throwing.
     */
    private static String bodyToString(final RequestBody body) {

        try {
            final Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }
}
