/*
 * Handles entry of the SMS verification code for the phone number passed in the "tel" extra. login
 * runs when the OtpView reports a finished code, when the send button is tapped, or after the SMS
 * receiver fills the view with a code from a matching message. login and resendCode go through
 * HttpHandler, whose replies return to getHttpResponse tagged "login" or "getkey". A successful
 * login either opens a registration URL or stores credentials and moves on to SplashActivity. A
 * 60-second countdown hides the resend link until it reaches zero; it restarts after each
 * successful resend. The SMS receiver and timer are created in onCreate and released in onDestroy.
 */
package com.obnolix.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.OtpListener;
import com.mukesh.OtpView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VerificationActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {
    TextView titleTxt, retryTxt,counterTxt;
    Button sendCodeBtn;
    ProgressBar progressBar;
    /**
     * Created with the activity on the main thread, so Runnables posted from the Timer thread
     * update views on the UI thread.
     */
    Handler Timehandler = new Handler();
    Timer timer;
    /**
     * Read and written only in startTimer and in the posted Runnable, both on the main thread.
     */
    Boolean stopTimer;
    /**
     * Seconds left before the resend link appears, mirrored in counterTxt.
     */
    int requestTimeOffset;
    TimerTask scanTask;
    LinearLayout counterLayout;
    HttpHandler httpHandler;
    String mobileNumber;
    private OtpView otpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //**************
        //organize change language here
        //**************
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.verification);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        titleTxt = (TextView) findViewById(R.id.titleTxt);
        retryTxt = (TextView) findViewById(R.id.retryTxt);
        counterTxt = (TextView) findViewById(R.id.counterTxt);
        sendCodeBtn = (Button) findViewById(R.id.sendCodeBtn);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#19647e"), PorterDuff.Mode.SRC_IN);
        counterLayout = (LinearLayout) findViewById(R.id.counterLayout);
        httpHandler = new HttpHandler(this, this);
        // The activity must be started with extras holding "tel"; without any extras getExtras
        // returns null and this line throws.
        mobileNumber = getIntent().getExtras().getString("tel");
        titleTxt.setText(getString(R.string.enter_verification_code) + " " + mobileNumber + " " + getString(R.string.enter_verification_code1));
        otpView = (OtpView) findViewById(R.id.otp_view);
        otpView.setListener(new OtpListener() {
            @Override
            public void onOtpEntered(String otp) {
                // Sends the code as soon as the view reports a finished entry, with no button tap.
                login(otpView.getOTP());
            }
        });
        registerSmsReceiver();
        startTimer();
        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private BroadcastReceiver smsIntentReceiver;
    /**
     * Guards onDestroy so unregisterReceiver is only called for a registered receiver;
     * unregistering one that is not registered throws IllegalArgumentException.
     */
    boolean isRegistered = false;

    void registerSmsReceiver() {
        // Registered from code rather than the manifest, so it only listens while this activity is
        // alive.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsIntentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;
                String msg_from;
                if (bundle != null) {
                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        msg_from = msgs[i].getOriginatingAddress();
                        String msgBody = msgs[i].getMessageBody().toString().replace("\n", "");
                        // Only parts whose originating address contains one of two fixed strings
                        // are parsed; all other SMS are ignored.
                        if (msg_from.contains("87746") || msg_from.contains("200022002020")) {
                            // The code is the text after the first colon, trimmed. For example,
                            // "Code: 12345" gives indexOf = 4, substring(5) = " 12345", then
                            // "12345". With no colon, indexOf is -1 and the whole body is kept.
                            String verification_code = msgBody.trim().toString().substring(msgBody.indexOf(":") + 1).trim();
                            // Only a five-character result is accepted; any other length leaves
                            // the view unchanged.
                            if (verification_code.length() == 5)
                                otpView.setOTP(verification_code);
                        }
                    }
                }
            }
        };
        registerReceiver(smsIntentReceiver, filter);
        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        if (isRegistered) {
            isRegistered = false;
            unregisterReceiver(smsIntentReceiver);
        }
    }

    //**************
    // if clicked the phone chang button, app return to login activity
    //**************
    public void changeNumber(View v) {
        startActivity(new Intent(this, Login.class));
        finish();
    }

    //**************
    // this method sends a verification code to the server
    //**************
    public void sendCode(View v) {
        login(otpView.getOTP());
    }

    void login(String verifticationCode) {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled until a reply or failure callback re-enables it, so a repeated tap cannot send
        // a second login while one is pending.
        sendCodeBtn.setClickable(false);
        httpHandler.tryToLogin(mobileNumber, verifticationCode);
    }

    public void resendCode(View v) {
        progressBar.setVisibility(View.VISIBLE);
        // The resend link is disabled the same way until the "getkey" reply or failure arrives.
        retryTxt.setClickable(false);
        httpHandler.tryToGetCode(mobileNumber); ///send receive code request
    }

    //**************
    // this section creates a timer with 60 sec initialize for send targetnumber to retry again
    //**************
    void startTimer() {
        stopTimer = false;
        requestTimeOffset = 60;
        counterTxt.setText("" + requestTimeOffset);
        // Cancels any running timer so a restart after a resend does not leave two timers ticking.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        scanTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's background thread, so each tick is posted to the
                // main thread before touching views.
                Timehandler.post(new Runnable() {
                    public void run() {
                        if (stopTimer == false) {
                            requestTimeOffset = requestTimeOffset - 1;
                            counterTxt.setText("" + requestTimeOffset);
                            // Example: the first tick after 1 s shows 59, and the 60th tick
                            // reaches 0, hides the countdown and shows the resend link. Later
                            // ticks do nothing because stopTimer is set, though the Timer keeps
                            // firing until cancelled.
                            if (requestTimeOffset == 0) {
                                stopTimer = true;
                                counterLayout.setVisibility(View.GONE);
                                retryTxt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        };
        // First tick after one second, then one per second.
        timer.schedule(scanTask, 1000, 1000);
    }

    //**************
    // applies the custom font
    //**************
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    //****************
    // This methode runs if OkHttp receive a successful response.
    // @getRessponse returns a json data type and @type shows type of receive
    //****************
    @Override
    public void getHttpResponse(String type, String getRessponse) {
        try {
            if (type.equals("login")) {
                JSONObject jsonObject = new JSONObject(getRessponse);
                // Re-enabled once the reply parses; when status is not "ok" the progress bar is
                // hidden and the server's "msg" is shown.
                sendCodeBtn.setClickable(true);
                if (jsonObject.getString("status").equals("ok")) {
                    // With status "ok", an "action" of "register" opens the returned "url" with
                    // ACTION_VIEW and closes this screen; any other action value leaves the screen
                    // as it is.
                    if (jsonObject.has("action")) {
                        if (jsonObject.getString("action").equals("register")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url"))));
                            finish();
                        }
                    } else {
                        // Without "action", the returned phone and password are saved under the
                        // same keys that TravelListActivity and UnCaughtException read, then
                        // SplashActivity takes over.
                        String username = jsonObject.getString("tel");
                        String password = jsonObject.getString("pass");
                        SharedPreferencesManager.write("USERNAME", username);
                        SharedPreferencesManager.write("PASSWORD", password);
                        Intent intent = new Intent(this, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            } else if (type.equals("getkey")) {
                JSONObject jsonObject = new JSONObject(getRessponse);
                retryTxt.setClickable(true);
                progressBar.setVisibility(View.INVISIBLE);
                if (jsonObject.getString("status").equals("ok")) {
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    // The number from the reply replaces mobileNumber, so later login and resend
                    // calls use it.
                    mobileNumber = jsonObject.getString("tel");
                    counterLayout.setVisibility(View.VISIBLE);
                    retryTxt.setVisibility(View.GONE);
                    startTimer();
                } else {
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            // On a parse failure, whichever control started the request is re-enabled; an unknown
            // type falls back to the send button.
            progressBar.setVisibility(View.INVISIBLE);
            if (type.equals("login")) {
                sendCodeBtn.setClickable(true);
            } else if (type.equals("getkey")) {
                retryTxt.setClickable(true);
            } else {
                sendCodeBtn.setClickable(true);
            }
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    //**************
    //When something goes wrong with the internet
    //getRessponse is null because something went wrong with the data transfer
    //**************
    @Override
    public void getNullHttpResponse(String type) {
        progressBar.setVisibility(View.INVISIBLE);
        if (type.equals("login")) {
            sendCodeBtn.setClickable(true);
        } else if (type.equals("getkey")) {
            retryTxt.setClickable(true);
        } else {
            sendCodeBtn.setClickable(true);
        }
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    /**
     * On Android M and later, without the permission, a request is made unless a rationale is due
     * and showRequestPermission is false. Below M, or when already granted, login runs right away.
     * A granted request's result comes back through onRequestPermissionsResult.
     */
    private void requestPermissions(String permission, int requestCode, boolean showRequestPermission) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                if (showRequestPermission) {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            login(otpView.getOTP());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            // Only request code 2000 is handled: a grant logs in with the current code, and a
            // denial or empty result does nothing.
            case 2000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    login(otpView.getOTP());
                }
                break;
        }
    }
}
