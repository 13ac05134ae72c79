/*
 * Collects a rating for a passenger after a transit and posts it. onCreate fills in the name and
 * the optional credit line, then wires the four reason boxes to onCheckedChanged, which keeps rate
 * and the rating bar in step. The submit click builds the comment from the checked boxes and sends
 * rate, comment and transit id through HttpHandler. The answer arrives in getHttpResponse or
 * getNullHttpResponse.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Rating screen for the finished transit of the "transitId" extra. The score starts at 5, each
 * checked reason lowers it by one, and the choice is posted to the server together with the
 * transit id.
 */
public class RatePassengerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, HttpHandler.HttpResponseInterface {
    /**
     * Created in onCreate with this activity passed as both the context and the response listener.
     */
    private HttpHandler httpHandler;
    private RatingBar ratingBar;
    /**
     * Moves by exactly one per checkbox toggle, so with four reasons it stays within 1..5. For
     * example, checking reasons 1 and 3 gives 5 - 2 = 3.
     */
    private int rate = 5;
    private CheckBox reason_1, reason_2, reason_3, reason_4;
    private String comment = "";
    /**
     * Is 0 when the extra is missing; it is then sent as "0", and back navigation works as usual.
     */
    private int transitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.content_rate);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        transitId = getIntent().getIntExtra("transitId", 0);
        TextView passengerNameTxt = (TextView) findViewById(R.id.passengerNameTxt);
        // A missing passenger_name gives null, which leaves the view with no text.
        passengerNameTxt.setText(getIntent().getStringExtra("passenger_name"));
        // FinishTransitActivity passes no credits, so the credit line shows only when they came.
        TextView creditTxt = (TextView) findViewById(R.id.creditTxt);
        if (getIntent().hasExtra("after_credit")) {
            // before_credit defaults to 0 when only after_credit was passed.
            creditTxt.setText(getString(R.string.rate_credit_str, getIntent().getIntExtra("before_credit", 0),
                    getIntent().getIntExtra("after_credit", 0)));
        } else {
            creditTxt.setVisibility(View.GONE);
        }

        ratingBar = (RatingBar) findViewById(R.id.score_rate);
        // Matches the starting rate of 5, so the bar and the field agree before any box is
        // toggled.
        ratingBar.setRating(Float.parseFloat("5.0"));

        reason_1 = (CheckBox) findViewById(R.id.reason_1);
        reason_2 = (CheckBox) findViewById(R.id.reason_2);
        reason_3 = (CheckBox) findViewById(R.id.reason_3);
        reason_4 = (CheckBox) findViewById(R.id.reason_4);

        // Registration order does not matter, because each toggle moves rate by one whichever box
        // it was.
        reason_1.setOnCheckedChangeListener(this);
        reason_3.setOnCheckedChangeListener(this);
        reason_2.setOnCheckedChangeListener(this);
        reason_4.setOnCheckedChangeListener(this);

        httpHandler = new HttpHandler(this, this);
    }

    /**
     * "ok" leaves for Home and "error" shows the server's message. Any other status, or a body
     * that is not JSON, shows nothing.
     */
    @Override
    public void getHttpResponse(String action, String result) {
        try {
            JSONObject c = new JSONObject(result);
            // A body without status or msg throws JSONException and is ignored, like text that is
            // not JSON.
            String status = c.getString("status");
            if (status.equals("ok")) {
                Toast.makeText(RatePassengerActivity.this, c.getString("msg"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(RatePassengerActivity.this, HomeActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so the back stack under Home no longer holds it.
                finish();
            } else if (status.equals("error")) {
                Toast.makeText(RatePassengerActivity.this, c.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        // The screen stays open after this message, so the driver can submit again.
        Toast.makeText(RatePassengerActivity.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All four reasons follow the same rule, and the rating bar is then set to the resulting
        // score.
        switch (buttonView.getId()) {
            // Unchecking undoes the earlier decrement, so rate depends only on how many boxes are
            // checked, not on the order of clicks.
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
     * Click handler taking a View. Empty strings are sent when no credentials are stored.
     */
    public void insertRate(View v) {
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        // Delegates to the private overload, which reads the boxes and sends the request.
        insertRate(userName, password);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a transit id is set, so this screen can only be left by submitting
        // a rating.
        if (transitId == 0) {
            super.onBackPressed();
        }
    }

    private void insertRate(final String userName, final String password) {
        // Rebuilt on every submit from the currently checked boxes. Reasons are joined with "|" in
        // box order, so boxes 1 and 3 give "reason_1|reason_3" as resource strings. The result is
        // empty when none are checked.
        comment = "";
        // The first checked box starts the string and later ones append with a leading |, so the
        // result never begins or ends with a separator.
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

        // Fields are sent as multipart form text: rate goes as a decimal string such as "3", and
        // transit_id as "0" when no extra came.
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("rate", String.valueOf(rate))
                .addFormDataPart("action", "giverate")
                .addFormDataPart("comment", comment)
                .addFormDataPart("transit_id", "" + transitId)
                .build();
        // The "giverate" action is handed back to the response callbacks, which do not branch on
        // it.
        httpHandler.sendRequest("giverate", ConstantsURL.giveRate, requestBody);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
