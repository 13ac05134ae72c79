/*
 * Fetches six wear readings for the logged-in driver and shows each one as a number over a fixed
 * limit, with a progress bar. onCreate binds the views, then getValuse posts the stored
 * credentials with action "getdepreciation" through HttpHandler. The reply arrives in
 * getHttpResponse, which reads a JSON object with keys roghan_motor, filter_hava, filter_roghan,
 * lent_tormoz, lastic and filter_benzin. Each value is cut to its whole part by
 * getValueOfestehlak. The loading spinner is visible from the request until either callback runs.
 */
package com.obnolix.driver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EstehlakActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {

    HttpHandler httpHandler;
    /**
     * Visible only while the request is in flight; both callbacks hide it with GONE.
     */
    ProgressBar loading;
    ContentLoadingProgressBar roghan_motor_bar;
    ContentLoadingProgressBar filter_hava_bar;
    ContentLoadingProgressBar filter_roghan_bar;
    ContentLoadingProgressBar lent_tormoz_bar;
    ContentLoadingProgressBar lastik_bar;
    ContentLoadingProgressBar filter_benzin_bar;

    TextView roghan_motor_Txt;
    TextView filter_hava_Txt;
    TextView filter_roghan_Txt;
    TextView lent_tormoz_Txt;
    TextView lastik_Txt;
    TextView filter_benzin_Txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ObnolixApplication) getApplication()).changeLanguage(this);

        setContentView(R.layout.estehlak);

        // overridePendingTransition takes (enter, exit), so animation_leave animates this screen
        // in and animation_enter animates the previous one out.
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        httpHandler = new HttpHandler(this, this);

        loading = findViewById(R.id.loading);

        roghan_motor_bar = findViewById(R.id.roghan_motor_bar);
        filter_hava_bar = findViewById(R.id.filter_hava_bar);
        filter_roghan_bar = findViewById(R.id.filter_roghan_bar);
        lent_tormoz_bar = findViewById(R.id.lent_tormoz_bar);
        lastik_bar = findViewById(R.id.lastik_bar);
        filter_benzin_bar = findViewById(R.id.filter_benzin_bar);

        roghan_motor_Txt = findViewById(R.id.roghan_motor_Txt);
        filter_hava_Txt = findViewById(R.id.filter_hava_Txt);
        filter_roghan_Txt = findViewById(R.id.filter_roghan_Txt);
        lastik_Txt = findViewById(R.id.lastik_Txt);
        lent_tormoz_Txt = findViewById(R.id.lent_tormoz_Txt);
        filter_benzin_Txt = findViewById(R.id.filter_benzin_Txt);

        // Runs after the findViewById calls, because it shows the loading view and its reply fills
        // the bars and texts.
        getValuse();

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void getValuse() {

        loading.setVisibility(View.VISIBLE);

        String username = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getdepreciation")
                .build();

        // The callbacks ignore the "getdepreciation" tag, since this is the only request this
        // activity sends.
        httpHandler.sendRequest("getdepreciation", ConstantsURL.getDeprecation, body);
    }

    @Override
    public void getHttpResponse(String tag, String result) {

        try {
            loading.setVisibility(View.GONE);

            JSONObject jsonObj = new JSONObject(result);

            // Each reading is parsed, shown as value/limit and set on its bar; for example
            // "4521.75" becomes 4521 and shows "4521/6000". The limits are 6000 for the first
            // three readings, 40000 for lent_tormoz, and 50000 for lastic and filter_benzin.
            int roghan_motor = getValueOfestehlak(jsonObj.getString("roghan_motor"));
            roghan_motor_Txt.setText(String.valueOf(roghan_motor) + "/6000");
            roghan_motor_bar.setProgress(roghan_motor);

            int filter_hava = getValueOfestehlak(jsonObj.getString("filter_hava"));
            filter_hava_Txt.setText(String.valueOf(filter_hava) + "/6000");
            filter_hava_bar.setProgress(filter_hava);

            int filter_roghan = getValueOfestehlak(jsonObj.getString("filter_roghan"));
            filter_roghan_Txt.setText(String.valueOf(filter_roghan) + "/6000");
            filter_roghan_bar.setProgress(filter_roghan);

            int lent_tormoz = getValueOfestehlak(jsonObj.getString("lent_tormoz"));
            lent_tormoz_Txt.setText(String.valueOf(lent_tormoz) + "/40000");
            lent_tormoz_bar.setProgress(lent_tormoz);

            int lastic = getValueOfestehlak(jsonObj.getString("lastic"));
            lastik_Txt.setText(String.valueOf(lastic) + "/50000");
            lastik_bar.setProgress(lastic);


            int filter_benzin = getValueOfestehlak(jsonObj.getString("filter_benzin"));
            filter_benzin_Txt.setText(String.valueOf(filter_benzin) + "/50000");
            filter_benzin_bar.setProgress(filter_benzin);

        } catch (Exception e) {
            e.printStackTrace();

            loading.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps only the digits before the first dot, with no rounding: "12.9" splits into ["12", "9"]
     * and returns 12, and "-3.5" returns -3. The dot is escaped because split takes a regex. Empty
     * or non-numeric text throws NumberFormatException, which the caller catches.
     */
    int getValueOfestehlak(String value) {
        int number = 0;
        if (value.contains(".")) {
            String[] numbersplit = value.split("\\.");
            number = Integer.parseInt(numbersplit[0]);
        } else {
            number = Integer.parseInt(value);
        }

        return number;
    }

    @Override
    public void getNullHttpResponse(String tag) {
        // The spinner is hidden and nothing is retried; the screen must be reopened to try again.
        loading.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
