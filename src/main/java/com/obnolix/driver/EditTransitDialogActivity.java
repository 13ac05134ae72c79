/*
 * Shows a dialog that can appear over the lock screen, comparing a trip's current details with
 * proposed new ones, and lets the driver accept them. The details come from a JSON string passed
 * in the launching intent. onCreate builds the view, wakes the screen and calls showTransitInfo,
 * which fills both columns and keeps the new trip's coordinates in fields for showPathOnMap.
 * Accepting posts the stored credentials with action acceptTripNewInfo through HttpHandler, and
 * the reply arrives in getHttpResponse or getNullHttpResponse. On status "ok" the shared trip
 * state is reset and the app restarts from SplashActivity. While a request is pending, the spinner
 * replaces the buttons.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.ReserveObject;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditTransitDialogActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {

    /**
     * These two views swap visibility: acceptEditTransit shows the spinner and hides the buttons,
     * and each response callback reverses that.
     */
    SpinKitView progressBar;
    LinearLayout buttonsLayout;

    HttpHandler httpHandler;
    /**
     * Set by showTransitInfo from the "new" object so showPathOnMap can pass them to the map; they
     * stay null if parsing fails before they are read.
     */
    String srcCoord;
    String dstCoord;
    String dst2Coord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ObnolixApplication) getApplication()).changeLanguage(this);

        setContentView(R.layout.edit_transit);

        // FLAG_SHOW_WHEN_LOCKED lets the dialog show above the lock screen, and
        // FLAG_KEEP_SCREEN_ON keeps the display lit while it is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        turnOnScreen();

        progressBar = findViewById(R.id.progressBar);
        buttonsLayout = findViewById(R.id.buttonsLayout);

        httpHandler = new HttpHandler(this, this);

        // Must run after setContentView, because it looks up views of the edit_transit layout.
        showTransitInfo();

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void turnOnScreen() {
        // From API 27 (O_MR1) the activity method setTurnScreenOn is used; older versions fall
        // back to the window flag FLAG_TURN_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    // back is disabled; the dialog is closed through its buttons
    @Override
    public void onBackPressed() {
    }

    void showTransitInfo() {

        final Bundle bundleFromNoti = getIntent().getExtras();
        // Precondition: the intent extras carry a "json" string holding an object with "current"
        // and "new" objects, each with the keys read below.
        String jsonStr = bundleFromNoti.getString("json");

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            JSONObject currInfo = jsonObj.getJSONObject("current");
            JSONObject newInfo = jsonObj.getJSONObject("new");

            srcCoord = newInfo.getString("src");
            dstCoord = newInfo.getString("dst");
            // dst2Coord also decides whether the new second destination card is shown further
            // down.
            dst2Coord = newInfo.getString("two_dst");

            LinearLayout currentDst2Layout = findViewById(R.id.currentDst2CardView);
            LinearLayout newDst2Layout = findViewById(R.id.newDst2CardView);

            //current info
            String current_dst2 = currInfo.getString("two_dst");

            String current_src_title = currInfo.getString("src_title");
            String current_dst_title = currInfo.getString("dst_title");
            String current_dst2_title = currInfo.getString("two_dst_title");

            String current_evenOddRange = currInfo.getString("even_and_odd_range");
            String current_traficRange = currInfo.getString("trafic_range");
            String current_distance = currInfo.getString("price");

            String new_src_title = newInfo.getString("src_title");
            String new_dst_title = newInfo.getString("dst_title");
            String new_dst2_title = newInfo.getString("two_dst_title");

            String new_evenOddRange = newInfo.getString("even_and_odd_range");
            String new_traficRange = newInfo.getString("trafic_range");
            String new_distance = newInfo.getString("price");

            TextView src_titleTxt = findViewById(R.id.srcTitleTxt);
            src_titleTxt.setText(current_src_title);

            TextView dst_titleTxt = findViewById(R.id.dstTitleTxt);
            dst_titleTxt.setText(current_dst_title);

            // The second destination is shown only when its coordinate is neither "0,0" nor blank;
            // for example "0,0" or "  " hides the card, and any other value shows it with its
            // title.
            if (!current_dst2.equals("0,0") && !current_dst2.trim().equals("")) {
                currentDst2Layout.setVisibility(View.VISIBLE);
                TextView dst2_titleTxt = findViewById(R.id.dst2TitleTxt);
                dst2_titleTxt.setText(current_dst2_title);
            } else
                currentDst2Layout.setVisibility(View.GONE);


            TextView priceTxt = findViewById(R.id.priceTitleTxt);
            // The "price" value is displayed as received, with no formatting.
            priceTxt.setText(current_distance);

            TextView evenOddTxt = findViewById(R.id.evenOddTxt);
            // The flag is compared as text: only exactly "1" shows R.string.have, and any other
            // value, such as "0" or "true", shows R.string.nothave.
            evenOddTxt.setText((current_evenOddRange.equals("1")) ? getString(R.string.have) : getString(R.string.nothave));

            TextView trafficTxt = findViewById(R.id.trafficTxt);
            trafficTxt.setText((current_traficRange.equals("1")) ? getString(R.string.have) : getString(R.string.nothave));

            //new info

            TextView newsrc_titleTxt = findViewById(R.id.newSrcTitleTxt);
            newsrc_titleTxt.setText(new_src_title);

            TextView newdst_titleTxt = findViewById(R.id.newDstTitleTxt);
            newdst_titleTxt.setText(new_dst_title);

            // Same visibility rule as for the current trip, applied to the new dst2Coord field.
            if (!dst2Coord.equals("0,0") && !dst2Coord.trim().equals("")) {
                newDst2Layout.setVisibility(View.VISIBLE);
                TextView newdst2_titleTxt = findViewById(R.id.newDst2TitleTxt);
                newdst2_titleTxt.setText(new_dst2_title);
            } else {
                newDst2Layout.setVisibility(View.GONE);
            }

            TextView newpriceTxt = findViewById(R.id.newPriceTitleTxt);
            newpriceTxt.setText(new_distance);

            TextView newevenOddTxt = findViewById(R.id.newEvenOddTxt);
            newevenOddTxt.setText((new_evenOddRange.equals("1")) ? getString(R.string.have) : getString(R.string.nothave));

            TextView newTrafficTxt = findViewById(R.id.newTrafficTxt);
            newTrafficTxt.setText((new_traficRange.equals("1")) ? getString(R.string.have) : getString(R.string.nothave));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it closes the dialog without any server
     * call.
     */
    public void close(View view) {
        finish();
    }

    public void acceptEditTransit(View view) {

        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the buttons' space so the layout does not shift, and hiding them blocks
        // a second accept until a callback restores them.
        buttonsLayout.setVisibility(View.INVISIBLE);

        // Credentials come from SharedPreferencesManager with empty defaults; the username is sent
        // as the "tel" field.
        String username =  SharedPreferencesManager.read("USERNAME","");
        String password = SharedPreferencesManager.read("PASSWORD", "");

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "acceptTripNewInfo")
                .build();

        // The response callbacks ignore the "acceptnewinfo" tag, since this is the only request
        // this activity sends.
        httpHandler.sendRequest("acceptnewinfo", ConstantsURL.acceptNewTripInformation, body);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getHttpResponse(String tag, String result) {
        try {
            // The buttons come back before parsing, so they return even when the reply is not
            // valid JSON.
            progressBar.setVisibility(View.INVISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);

            JSONObject jsonObj = new JSONObject(result);

            String status = jsonObj.getString("status");
            String msg = jsonObj.getString("msg");

            // The server's msg is shown whatever the status, so failures also reach the driver.
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            if (status.equals("ok")) {

                Driver.TTransitInfo.resetTTransitInfo();

                // restart from the splash screen
                Intent go_to_splash_intent = new Intent(this, SplashActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing SplashActivity in the
                // task are cleared; finish then closes this dialog as well.
                go_to_splash_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(go_to_splash_intent);
                finish();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the reply is not JSON or lacks "status" or "msg"; the buttons are
            // already visible again.
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {

        progressBar.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);

        // A null response is reported as a connectivity problem, and the driver can press accept
        // again.
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    public void showPathOnMap(View view) {
        Intent goToShowMapPathActivity = new Intent(this, MapActivity.class);
        // The map receives a ReserveObject built from the new trip's source, destination and
        // second destination coordinates.
        goToShowMapPathActivity.putExtra("ReserveObject", new ReserveObject(srcCoord, dstCoord, dst2Coord));
        startActivity(goToShowMapPathActivity);
    }
}
