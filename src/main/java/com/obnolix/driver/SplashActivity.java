/*
 * Runs the startup chain that decides where a driver goes when the app opens. onCreate prepares
 * the screen and the notification channel, then checkUpdate posts a version check. Each server
 * reply comes back through getHttpResponse, keyed by a tag, so the steps run in this order: update
 * check, Play services and FCM token, update prompt, saved login, then the last-transit lookup
 * that opens HomeActivity, Login or a named activity. A failed request or malformed JSON shows a
 * retry button that restarts the chain from checkUpdate.
 */
package com.obnolix.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.custom.CustomAskDialog;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends AppCompatActivity implements
        HttpHandler.HttpResponseInterface, CustomAskDialog.DialogInterface {

    /**
     * Passes this activity as both the context and the listener, so replies come back to
     * getHttpResponse and getNullHttpResponse.
     */
    HttpHandler httpHandler = new HttpHandler(this,this);
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    CustomAskDialog customAskDialog;
    Button retryBtn;
    TextView versionTxt;
    private boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    Handler gcmHandler;
    Dialog tokenDialog;
    /**
     * Number of extra token fetches allowed before showNullTokenDialog runs; each retry decrements
     * it, and this class never resets it.
     */
    int retryCount = 3;
    /**
     * Held so the close button of the banned-apps prompt can dismiss the dialog it belongs to.
     */
    Dialog dialog;

    void clearAllNotifications(){
        NotificationManager mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        setContentView(R.layout.splash);

        // Replaces the process-wide default handler, so from here on uncaught exceptions in any
        // thread without its own handler go to UnCaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        // Resets trip info first, so a trip is set again only by the getlasttransit reply further
        // down the chain.
        Driver.TTransitInfo.resetTTransitInfo();
        clearAllNotifications();
        retryBtn = findViewById(R.id.retrybtn);
        versionTxt = findViewById(R.id.versionTxt);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        // Shown until the package lookup below succeeds; if that lookup throws, this constant
        // version stays on screen.
        versionTxt.setText(getString(R.string.version) + " " + ConstantsURL.version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionTxt.setText(getString(R.string.version) + " " + version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        retryBtn.setText(getString(R.string.try_again_str));
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // Creating a channel that already exists with the same values does nothing, so this
            // can run on every launch; IMPORTANCE_LOW keeps the channel's notifications silent.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        // The extras are only logged here; deep-link coordinates are read later from the intent
        // data instead.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d("Splash activity", "Key: " + key + " Value: " + value);
            }
        }
        checkUpdate();
    }

    /**
     * The reply arrives in getHttpResponse under the tag checkUpdate, and its JSON is carried
     * unchanged through registerFcm to continueCheckUpdate.
     */
    void checkUpdate(){
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("version", ConstantsURL.version)
                .addFormDataPart("platform", "android")
                .addFormDataPart("app_name", "obnolix.driver")
                .addFormDataPart("dl_from", ConstantsURL.dlFrom)
                .build();
        httpHandler.sendRequest("checkUpdate", ConstantsURL.CheckVersion, requestBody);
    }

    /**
     * Fetches the FCM token and only then continues the chain, so the update prompt and the login
     * step wait for this asynchronous result.
     */
    private void registerFcm(final String json){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        if(newToken != null) {
                            // Stored before the check below, so a fresh token always lets the
                            // chain continue.
                            SharedPreferencesManager.write("TOKEN", newToken);
                            FirebaseMessaging.getInstance().subscribeToTopic("ad")
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                        }
                                    });
                        }
                        // Reads the stored value rather than newToken, so a token saved on an
                        // earlier launch or by TokenService also lets the chain go on when this
                        // fetch returned null.
                        if(SharedPreferencesManager
                                .read("TOKEN", null) != null){
                            continueCheckUpdate(json);
                        } else {
                            // Retry token registration a few times before falling back
                            gcmHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    if(message.what == 0){
                                        if(retryCount == 0){
                                            showNullTokenDialog(json);
                                        }else {
                                            retryCount--;
                                            registerFcm(json);
                                        }
                                    }
                                    return true;
                                }
                            });
                            if(gcmHandler != null)
                                gcmHandler.sendEmptyMessage(0);
                        }

                    }
                });
    }

    /**
     * Saves the GPS settings from the update reply, then branches on updatemode: 0 goes straight
     * on to the login step, 1 shows a prompt that can be declined, and 2 shows a prompt whose no
     * button closes the app; any other value takes no branch.
     */
    void continueCheckUpdate(String json){
        try {
            JSONObject jo = new JSONObject(json);
            SharedPreferencesManager.write("gps_interval", Integer.parseInt(jo.getString("gps_interval")));
            // Appending f still parses, because Float.parseFloat accepts a float suffix: "25"
            // becomes "25f" and reads as 25.0.
            SharedPreferencesManager.write("gps_distance", Float.parseFloat(jo.getString("gps_distance")+"f"));
            int mode = jo.getInt("updatemode");
            switch (mode){
                case 0:
                    checkBannedList();
                    break;
                case 1:
                    // noClicked reads this boolean back through getIsCancelable to decide between
                    // continuing and finishing.
                    customAskDialog = new CustomAskDialog(this, this, jo.getString("description"), jo.getString("market"), true, getString(R.string.yes_str),getString(R.string.no_str));
                    customAskDialog.show();
                    break;
                case 2:
                    customAskDialog = new CustomAskDialog(this, this, jo.getString("description"), jo.getString("market"), false, getString(R.string.yes_str),getString(R.string.no_str));
                    customAskDialog.show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes straight to the saved-login step; the banned-apps branch in getHttpResponse runs only
     * when a reply tagged checkBannedList arrives.
     */
    public void checkBannedList(){
        checkDriverSavedInfo();
    }

    /**
     * Acts only when no usable token is stored, and a whitespace-only token counts as none. It
     * records the literal string "null" as the token, which StartServiceReceiver treats as having
     * no token, and then resumes the chain.
     */
    void showNullTokenDialog(String json){
        if(SharedPreferencesManager.read("TOKEN", "").trim().equals("")){
            gcmHandler = null;
            SharedPreferencesManager.write("TOKEN", "null");
            continueCheckUpdate(json);
        }

    }

    /**
     * Both values must be present; if either is missing the driver goes to Login and this screen
     * closes, while a full pair leads to the login reply in getHttpResponse.
     */
    void checkDriverSavedInfo(){
        String username = SharedPreferencesManager.read("USERNAME", null);
        String password = SharedPreferencesManager.read("PASSWORD", null);
        if(username != null && password != null){
            httpHandler.tryToLoginDriver(username, password);
        } else {
            startActivity(new Intent(SplashActivity.this, Login.class));
            finish();
        }
    }

    @Override
    public void getHttpResponse(String url, String json) {
        try {
            // When Play services are unavailable the chain stops here, and only the dialog from
            // checkPlayServices remains on screen.
            if(url.equals("checkUpdate")){
                if(checkPlayServices()){
                    registerFcm(json);
                }
            }  else if(url.equals("login")){
                JSONObject loginReply = new JSONObject(json);
                // A successful login moves on to the last-transit request; any other status opens
                // Login instead.
                if(loginReply.getString("status").equals("ok")){
                    httpHandler.getLastTransit();
                }else {
                    startActivity(new Intent(SplashActivity.this, Login.class));
                    finish();
                }
            } else if(url.equals("checkBannedList")){
                // Each entry becomes a one-key map from package to title, so a reply
                // [{pkg:"p",title:"T"}] yields [{p=T}].
                ArrayList<HashMap<String,String>> bannedArray = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(json);
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jos = jsonArray.getJSONObject(i);
                    HashMap<String,String> hm = new HashMap<>();
                    hm.put(jos.getString("pkg"), jos.getString("title"));
                    bannedArray.add(hm);
                }
                String packageNames = "";
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PackageManager pm = getPackageManager();
                // Only apps with a launcher activity are compared, and a package with several
                // launcher activities adds its title once for each of them.
                List<ResolveInfo> l = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo ri : l) {
                    String packageName = ri.activityInfo.applicationInfo.packageName;
                    for(HashMap<String,String> bannedPackageObj : bannedArray){
                        for(Object pack : bannedPackageObj.keySet()){
                            String title = bannedPackageObj.get(pack);
                            if(pack.equals(packageName)){
                                if(packageNames.equals(""))
                                    packageNames += title;
                                else
                                    packageNames = packageNames + "\n" + title;
                                // Leaves the key loop of this one-key map once a match is found;
                                // the outer loops keep going.
                                break;
                            }
                        }
                    }
                }
                // Any match blocks the app behind the prompt; with no match, the chain continues
                // to the saved login.
                if(!packageNames.equals("")){
                    showBannedPrompt(packageNames);
                } else {
                    checkDriverSavedInfo();
                }
            } else if(url.equals("getlasttransit")){
                // The JSON type of the reply tells the cases apart: an object is a trip still in
                // progress, and an array means there is none.
                Object lastTransit = new JSONTokener(json).nextValue();
                if (lastTransit instanceof JSONObject) {
                    Driver.TTransitInfo.setTransitInfo(json);
                    // Set to 1, which the boot receiver treats as any value other than 0 when
                    // deciding whether to start LObnolixService.
                    SharedPreferencesManager.write("driverStatus", "1");
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                    finish();
                } else if (lastTransit instanceof JSONArray){
                    // A non-blank activity_name keeps the driver away from HomeActivity and opens
                    // that named activity instead, with the server message shown in a dialog.
                    if(!Driver.DriverInfo.notActiveMsg.getString("activity_name").trim().equals("")){
                        try {
                            CustomInformationDialog customInformationDialog = new CustomInformationDialog(this, getString(R.string.complete_certs)+"\n"+Driver.DriverInfo.notActiveMsg.getString("msg"));
                            customInformationDialog.dismissAfterOkClicke = false;
                            customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                                @Override
                                public void okClicked() {
                                    openActivity();
                                }
                            });
                            customInformationDialog.show();
                        } catch (JSONException e) {e.printStackTrace();}
                        openActivity();
                    } else {
                        Intent goToHomeIntent = new Intent(SplashActivity.this, HomeActivity.class);
                        Intent intent = getIntent();
                        String action = intent.getAction();
                        Uri data = intent.getData();
                        if (Intent.ACTION_VIEW.equals(action)) {
                            // In a view intent, the lat parameter carries the start pair and the
                            // lng parameter carries the end pair, each written as two
                            // comma-separated numbers.
                            String startlatlng = data.getQueryParameter("lat");
                            String endlatlng = data.getQueryParameter("lng");
                            // Both pairs must contain a comma and parse as two numbers, or
                            // HomeActivity opens without them; for example, lat="35.7, 51.4"
                            // passes and is sent on as "35.7,51.4".
                            if(startlatlng!=null && endlatlng!=null && startlatlng.contains(",") && endlatlng.contains(",")){
                                if(checkLatLngValidation(startlatlng) && checkLatLngValidation(endlatlng)){
                                    goToHomeIntent.putExtra("startPosStr", removeSpacesFromString(startlatlng.trim()));
                                    goToHomeIntent.putExtra("endPosStr", removeSpacesFromString(endlatlng.trim()));
                                }

                            }
                        }
                        startActivity(goToHomeIntent);
                        finish();
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed reply at any step lands here and shows the retry button, which restarts
            // the chain from checkUpdate.
            retryBtn.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Builds an explicit intent for com.obnolix.driver plus the server's activity_name and passes
     * the whole notActiveMsg as a string extra. It starts the activity only if isComponentEnabled
     * finds it enabled; otherwise an unknown name is just logged.
     */
    private void openActivity(){
        try {
            String activityName = Driver.DriverInfo.notActiveMsg.getString("activity_name");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("msg", ""+Driver.DriverInfo.notActiveMsg);
            intent.setComponent(new ComponentName("com.obnolix.driver", "com.obnolix.driver."+activityName));
            if (isComponentEnabled(getPackageManager(), "com.obnolix.driver", "com.obnolix.driver."+ activityName))
                startActivity(intent);
            else
                Log.e("isComponentEnabled", "activity not found");
        } catch (JSONException e) {e.printStackTrace();}
    }

    public static boolean isComponentEnabled(PackageManager packageManager, String packageName, String className) {
        ComponentName componentName = new ComponentName(packageName, className);
        int enabledSetting = packageManager.getComponentEnabledSetting(componentName);
        // An explicit enabled or disabled setting decides the answer directly; the default state
        // falls back to the enabled flag declared for the component.
        switch (enabledSetting) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            default:
                try {
                    // GET_DISABLED_COMPONENTS makes components declared as disabled still appear
                    // in the lists, so they report enabled as false instead of being absent.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
                    List<ComponentInfo> components = new ArrayList<ComponentInfo>();
                    if (packageInfo.activities != null)
                        Collections.addAll(components, packageInfo.activities);
                    if (packageInfo.services != null)
                        Collections.addAll(components, packageInfo.services);
                    if (packageInfo.providers != null)
                        Collections.addAll(components, packageInfo.providers);
                    // Only activities, services and providers are searched; a class found in none
                    // of them, or a missing package, gives false.
                    for (ComponentInfo componentInfo : components) {
                        if (componentInfo.name.equals(className))
                            return componentInfo.enabled;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
                return false;
        }
    }

    private void showBannedPrompt(String names){
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.banned_layout, null);
        TextView tv = customView.findViewById(R.id.packageNameTxt);
        tv.setText(names);
        Button close = customView.findViewById(R.id.closeBtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        alBuilder.setView(customView);
        // Not cancelable, so the only way out is the close button, which also finishes this
        // activity.
        alBuilder.setCancelable(false);
        dialog = alBuilder.show();
    }

    /**
     * Removes only the space character; tabs and other whitespace are kept.
     */
    public String removeSpacesFromString(String mval){
        String result = "";
        for(int i = 0; i <= mval.length()-1; i++){
            if(mval.charAt(i) != ' '){
                result = result+mval.charAt(i);
            }
        }
        return result;
    }

    /**
     * Checks only that the first two comma-separated parts parse as doubles, not their ranges:
     * "91,200" passes, while "35.7" fails because the missing second part throws
     * ArrayIndexOutOfBoundsException.
     */
    boolean checkLatLngValidation(String pos){
        try {
            double lat = Double.parseDouble(pos.split(",")[0]);
            double lng = Double.parseDouble(pos.split(",")[1]);
            return true;
        }catch (NumberFormatException | ArrayIndexOutOfBoundsException e){
            return false;
        }

    }

    @Override
    public void getNullHttpResponse(String url) {
        // Reached when a request got no reply; the retry button then restarts the chain from
        // checkUpdate.
        retryBtn.setVisibility(View.VISIBLE);
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    @Override
    public void yesClicked(String url) {
        customAskDialog.dismiss();
        // The url is the market value the dialog was built with; the app closes after handing it
        // to a viewer.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        finish();
    }

    @Override
    public void noClicked() {
        // Declining an optional update continues the chain; declining a forced one closes the app.
        if(customAskDialog.getIsCancelable()){
            checkBannedList();
        } else {
            customAskDialog.dismiss();
            finish();
        }
    }

    /**
     * Hides the button while the restarted chain runs; it becomes visible again only after another
     * failure.
     */
    public void retry(View view) {
        retryBtn.setVisibility(View.INVISIBLE);
        checkUpdate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true only when Play services report SUCCESS. A resolvable problem shows the system
     * dialog for fixing it, and an unsupported device gets a message whose OK button closes the
     * app.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i("GCM tag", "This device is not supported.");
                CustomInformationDialog customInformationDialog = new CustomInformationDialog(this,
                        getString(R.string.device_not_support));
                customInformationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                    @Override
                    public void okClicked() {
                        finish();
                    }
                });
                customInformationDialog.show();
            }
            return false;
        }
        return true;
    }
}
