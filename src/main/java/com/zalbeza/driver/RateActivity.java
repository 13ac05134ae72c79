package com.zalbeza.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Rating screen for the current transit. The score starts at 5, each checked reason lowers it by
 * one, and the choice is posted to the server together with the transit id.
 */
public class RateActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private HttpHandler httpHandler;
    private RatingBar ratingBar;
    /**
     * Moves by exactly one per checkbox toggle, so with four reasons it stays within 1..5. For
     * example, checking reasons 1 and 3 gives 5 - 2 = 3.
     */
    private int rate = 5;
    private CheckBox reason_1, reason_2, reason_3, reason_4;
    private String comment = "";
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_rate);

        ratingBar = (RatingBar) findViewById(R.id.score_rate);
        ratingBar.setRating(Float.parseFloat("5.0"));

        reason_1 = (CheckBox) findViewById(R.id.reason_1);
        reason_2 = (CheckBox) findViewById(R.id.reason_2);
        reason_3 = (CheckBox) findViewById(R.id.reason_3);
        reason_4 = (CheckBox) findViewById(R.id.reason_4);

        reason_1.setOnCheckedChangeListener(this);
        reason_3.setOnCheckedChangeListener(this);
        reason_2.setOnCheckedChangeListener(this);
        reason_4.setOnCheckedChangeListener(this);

        httpHandler = new HttpHandler();
        // Built on the main thread, so results posted from the request thread are handled on the
        // UI thread. returnValue 0 means the server said ok, 1 means the server returned an error
        // message, and 2 means no response came back.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.getData().getInt("returnValue")) {
                    case 0:
                        // Clears the stored transit before leaving. Home is opened with GetNewInfo
                        // set, so it loads fresh data instead of the finished transit.
                        ProductProperty.TransitInfo.resetAllField();
                        Toast.makeText(RateActivity.this, message.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, Home.class);
                        intent.putExtra("GetNewInfo", true);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        Toast.makeText(RateActivity.this, message.getData().getString("msg"), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(RateActivity.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All four reasons follow the same rule, and the rating bar is then set to the resulting
        // score.
        switch (buttonView.getId()) {
            case R.id.reason_1:
                if (isChecked) rate--;
                else rate++;
                break;
            case R.id.reason_2:
                if (isChecked) rate--;
                else rate++;
                break;
            case R.id.reason_3:
                if (isChecked) rate--;
                else rate++;
                break;
            case R.id.reason_4:
                if (isChecked) rate--;
                else rate++;
                break;
        }
        ratingBar.setRating(rate);
    }

    /**
     * Click handler taking a View. The credentials are null if they were never stored.
     */
    public void insertRate(View v) {
        SharedPreferences userPref = getSharedPreferences("userPref", MODE_PRIVATE);
        String userName = userPref.getString("USERNAME", null);
        String password = userPref.getString("PASSWORD", null);
        insertRate(userName, password);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a transit id is set, so this screen can only be left by submitting
        // a rating.
        if (ProductProperty.TransitInfo.id == 0) {
            super.onBackPressed();
        }
    }

    private void insertRate(final String userName, final String password) {
        // Rebuilt on every submit from the currently checked boxes. Reasons are joined with "|" in
        // box order, so boxes 1 and 3 give "reason_1|reason_3" as resource strings. The result is
        // empty when none are checked.
        comment = "";
        if (reason_1.isChecked()) {
            if (comment.equals("")) comment = getString(R.string.reason_1);
            else comment += "|" + getString(R.string.reason_1);
        }

        if (reason_2.isChecked()) {
            if (comment.equals("")) comment = getString(R.string.reason_2);
            else comment += "|" + getString(R.string.reason_2);
        }

        if (reason_3.isChecked()) {
            if (comment.equals("")) comment = getString(R.string.reason_3);
            else comment += "|" + getString(R.string.reason_3);
        }

        if (reason_4.isChecked()) {
            if (comment.equals("")) comment = getString(R.string.reason_4);
            else comment += "|" + getString(R.string.reason_4);
        }

        // A fresh Message and Bundle are used per submit, because a Message instance cannot be
        // sent twice.
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String returnedResp;
                RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("rate", String.valueOf(rate))
                        .addFormDataPart("action", "giverate")
                        .addFormDataPart("comment", comment)
                        .addFormDataPart("transit_id", "" + ProductProperty.TransitInfo.id)
                        .build();
                // A null response means the request failed and maps to code 2. A status other than
                // ok or error, or a JSON parse failure, sends no message, so nothing is shown.
                returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                if (returnedResp != null) {
                    JSONObject c;
                    try {
                        c = new JSONObject(returnedResp);
                        String status = c.getString("status");
                        if (status.equals("ok")) {
                            bundle.putString("msg", c.getString("msg"));
                            bundle.putInt("returnValue", 0);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else if (status.equals("error")) {
                            bundle.putString("msg", c.getString("msg"));
                            bundle.putInt("returnValue", 1);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException ignored) {
                    }
                } else {
                    bundle.putInt("returnValue", 2);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
