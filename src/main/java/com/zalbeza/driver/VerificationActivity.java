/*
 * Checks a phone number with an SMS code and logs the driver in. onCreate reads the number from
 * the "tel" extra, watches incoming SMS to fill the code in, and starts a 60-second countdown
 * before a resend is offered. Entering a full code, pressing send, or an SMS match calls login,
 * which goes through HttpHandler. getHttpResponse then routes by the "login" or "getkey" key: it
 * stores credentials and opens the splash screen, opens a web view for registration, or restarts
 * the countdown after a resend.
 */
package com.zalbeza.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.mukesh.OtpListener;
import com.mukesh.OtpView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VerificationActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {

    HttpHandler httpHandler;
    /**
     * Seconds left in the countdown; it starts at 60 and drops by one each tick.
     */
    int requestTimeOffset;
    boolean isRegistered = false;

    String mobileNumber;
    /**
     * Created when the activity is built on the main thread, so timer ticks posted to it update
     * views on that thread.
     */
    Handler Timehandler = new Handler();

    SharedPreferences userPref;
    Timer timer;
    TimerTask scanTask;
    /**
     * Set to true once the countdown hits zero; later ticks still fire but change nothing.
     */
    Boolean stopTimer;

    TextView titleTxt, retryTxt, counterTxt;
    Button sendCodeBtn;
    ProgressBar progressBar;
    LinearLayout counterLayout;
    private OtpView otpView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification);

        titleTxt = findViewById(R.id.titleTxt);
        retryTxt = findViewById(R.id.retryTxt);
        counterTxt = findViewById(R.id.counterTxt);
        sendCodeBtn = findViewById(R.id.sendCodeBtn);
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.parseColor("#616161"), PorterDuff.Mode.SRC_IN);
        counterLayout = findViewById(R.id.counterLayout);

        httpHandler = new HttpHandler(this, this);

        // Throws if the activity is started without extras; the number may later be replaced by
        // the server's reply to a resend.
        mobileNumber = getIntent().getExtras().getString("tel");

        titleTxt.setText(getString(R.string.enter_verification_code) + " " + mobileNumber + " " + getString(R.string.enter_verification_code1));


        userPref = getSharedPreferences("userPref", MODE_PRIVATE);

        otpView = findViewById(R.id.otp_view);
        otpView.setListener(new OtpListener() {
            @Override
            public void onOtpEntered(String otp) {
                // Fires once the code view is filled, whether typed or set from an SMS.
                login(otp);

            }
        });

        // The receiver uses otpView, so it is registered after the view is looked up.
        registerSmsReceiver();

        startTimer();
    }

    //broadcast receive message for filling edit texts
    private BroadcastReceiver smsIntentReceiver;

    void registerSmsReceiver() {

        final IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {


                    // Each PDU is parsed on its own, so every part of a multipart message is
                    // checked.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    for (int i = 0; i < pdus.length; i++) {
                        SmsMessage SMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String pNumber = SMessage.getOriginatingAddress();
                        // Line breaks are removed so a code split across lines reads as one
                        // string.
                        String msg = SMessage.getMessageBody().toString().replace("\n", "");//USE message body for getting messages of your sms number.
                        // Only senders whose address contains this digit string are looked at;
                        // other SMS are ignored.
                        if (pNumber.contains("87746")) {
                            // Takes everything after the first colon and trims it; for example
                            // "Code: 12345" gives "12345". With no colon the whole body is kept.
                            String code = msg.trim().toString()
                                    .substring(msg.indexOf(":") + 1).trim();

                            Log.e("code", code);
                            // Only a five-character result is used, so other texts from the same
                            // sender do not fill the field.
                            if (code.length() == 5) {
                                otpView.setOTP(code);
                            }
                        }
                    }
                }
            }
        };
        registerReceiver(smsIntentReceiver, smsFilter);
        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
        // The flag makes sure the receiver is unregistered only once, and only if it was
        // registered.
        if (isRegistered) {
            isRegistered = false;
            unregisterReceiver(smsIntentReceiver);
        }
    }

    public void changeNumber(View view) {
        Intent intent = new Intent(this, com.obnolix.driver.Login.class);
        startActivity(intent);
        finish();

    }

    public void sendCode(View view) {
        login(otpView.getOTP());
    }

    void login(String code) {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled until a response or failure handler turns it back on.
        sendCodeBtn.setClickable(false);
        httpHandler.tryToLogin(mobileNumber, code);
    }

    public void resendCode(View view) {
        progressBar.setVisibility(View.VISIBLE);
        retryTxt.setClickable(false);
        // The reply arrives under the "getkey" key and restarts the countdown on success.
        httpHandler.tryToGetCode(mobileNumber);
    }

    void startTimer() {
        stopTimer = false;
        requestTimeOffset = 60;
        // A restart after a resend cancels the old timer, so two countdowns never tick at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        scanTask = new TimerTask() {
            @Override
            public void run() {
                Timehandler.post(new Runnable() {
                    @Override
                    public void run() {


                        if (!stopTimer) {
                            // Example: the first tick at one second shows 59, and the sixtieth
                            // tick at sixty seconds shows 0 and reveals the retry link.
                            requestTimeOffset--;

                            counterTxt.setText(requestTimeOffset + "");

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
        // The first tick comes one second after scheduling, then one every second.
        timer.schedule(scanTask, 1000, 1000);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so its font handling applies to this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    public void getHttpResponse(String requestAction, String json) {


        try {
            if (requestAction.equals("login")) {

                JSONObject jsonObject = new JSONObject(json);

                sendCodeBtn.setClickable(true);

                if (jsonObject.getString("status").equals("ok")) {
                    // An "ok" reply with an "action" field other than "register" does nothing
                    // more, and the progress bar stays visible.
                    if (jsonObject.has("action")) {
                        if (jsonObject.getString("action").equals("register")) {
                            Intent browserIntent = new Intent(this, com.obnolix.driver.WebViewActivity.class);
                            browserIntent.putExtra("url", "https://taxi-service.example/driver");
                            startActivity(browserIntent);
                            finish();
                        }
                    } else {

                        String tel = jsonObject.getString("tel");
                        String pass = jsonObject.getString("pass");

                        SharedPreferences.Editor tokenEditor = userPref.edit();
                        tokenEditor.putString("USERNAME", tel);
                        tokenEditor.putString("PASSWORD", pass);
                        // commit writes at once, so the saved login is in place before the splash
                        // screen opens.
                        tokenEditor.commit();

                        Intent intent = new Intent(this, com.obnolix.driver.SplashActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } else if (requestAction.equals("getkey")) {
                JSONObject jsonObject = new JSONObject(json);
                retryTxt.setClickable(true);
                progressBar.setVisibility(View.INVISIBLE);
                if (jsonObject.getString("status").equals("ok")) {

                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    // The number the server returns replaces the local one for later login and
                    // resend calls.
                    mobileNumber = jsonObject.getString("tel");

                    counterLayout.setVisibility(View.VISIBLE);
                    retryTxt.setVisibility(View.GONE);

                    // Restarting resets the count to 60 and cancels the previous timer.
                    startTimer();
                } else {
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }


            }
        } catch (JSONException e) {
            //response is not in json format

            progressBar.setVisibility(View.INVISIBLE);
            // Re-enables the control the failed request disabled; unknown keys re-enable the send
            // button.
            if (requestAction.equals("login")) {
                sendCodeBtn.setClickable(true);
            } else if (requestAction.equals("getkey")) {
                retryTxt.setClickable(true);
            } else {
                sendCodeBtn.setClickable(true);
            }
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();

            e.printStackTrace();

        }

    }

    @Override
    public void getNullHttpResponse(String requestAction) {
        // Shared by both request types, so the spinner is hidden whichever one failed.
        progressBar.setVisibility(View.INVISIBLE);

        if (requestAction.equals("login")) {
            sendCodeBtn.setClickable(true);
        } else if (requestAction.equals("getkey")) {
            retryTxt.setClickable(true);
        } else {
            sendCodeBtn.setClickable(true);
        }

        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();


    }


}
