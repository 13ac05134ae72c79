/*
 * Shows a driver the current and proposed details of a transit side by side and lets them accept
 * the proposed ones. onCreate binds the views, then showTransitInfo fills them from the "json"
 * intent extra and keeps the new source and destination coordinates for showPathOnMap.
 * acceptEditTransit posts the stored credentials with the action acceptnewinfo through
 * HttpHandler. The reply comes back to getHttpResponse or getNullHttpResponse, and both hide the
 * progress bar and make the accept button clickable again. On an ok status the cached transit
 * fields are reset and the splash screen is started.
 */
package com.zalbeza.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditTransitDialog extends AppCompatActivity implements HttpHandler.HttpResponseInterface{

    ProgressBar progressBar;
    SharedPreferences userPref;
    HttpHandler httpHandler;
    Button acceptEditBtn;

    //only for showing map
    String srcCoord, dstCoord;


    /**
     * Back does nothing here, so this screen is left through close or through a successful accept,
     * which both call finish.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_transit);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#068000"), PorterDuff.Mode.SRC_IN);
        acceptEditBtn = (Button) findViewById(R.id.acceptEditBtn);
        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        // This activity is both the context and the response listener, so replies to its requests
        // come back to getHttpResponse and getNullHttpResponse below.
        httpHandler = new HttpHandler(this, this);



        showTransitInfo();
    }

    void showTransitInfo(){
        // Expects a "json" extra holding a "current" and a "new" object, each with src_title,
        // dst_title, even_and_odd_range, trafic_range and price; the new one must also carry src
        // and dst.
        String json = getIntent().getExtras().getString("json");
        try{
            JSONObject root = new JSONObject(json);
            JSONObject currentTransitInfo = root.getJSONObject("current");
            JSONObject newTransitInfo = root.getJSONObject("new");

            // Every field is read before any view is set, so one missing key throws before the
            // first setText and leaves all the views as the layout defines them.
            String src_title = currentTransitInfo.getString("src_title");
            String dst_title = currentTransitInfo.getString("dst_title");
            // The two range flags count as present only when they equal the string "1"; any other
            // value, such as "0", shows the nothave text.
            String even_and_odd_range = currentTransitInfo.getString("even_and_odd_range");
            String trafic_range = currentTransitInfo.getString("trafic_range");
            String price = currentTransitInfo.getString("price");

            String new_src_title = newTransitInfo.getString("src_title");
            String new_dst_title = newTransitInfo.getString("dst_title");
            String new_even_and_odd_range = newTransitInfo.getString("even_and_odd_range");
            String new_trafic_range = newTransitInfo.getString("trafic_range");
            String new_price = newTransitInfo.getString("price");

            //main transit
            ((TextView)findViewById(R.id.srcTitleTxt)).setText(src_title);
            ((TextView)findViewById(R.id.dstTitleTxt)).setText(dst_title);
            ((TextView)findViewById(R.id.priceTitleTxt)).setText(price);
            ((TextView)findViewById(R.id.evenOddTxt))
                    .setText(even_and_odd_range.equals("1")?getString(R.string.have):getString(R.string.nothave));
            ((TextView)findViewById(R.id.trafficTxt))
                    .setText(trafic_range.equals("1")?getString(R.string.have):getString(R.string.nothave));

            //new transit
            ((TextView)findViewById(R.id.newSrcTitleTxt)).setText(new_src_title);
            ((TextView)findViewById(R.id.newDstTitleTxt)).setText(new_dst_title);
            ((TextView)findViewById(R.id.newPriceTitleTxt)).setText(new_price);
            ((TextView)findViewById(R.id.newEvenOddTxt))
                    .setText(new_even_and_odd_range.equals("1")?getString(R.string.have):getString(R.string.nothave));
            ((TextView)findViewById(R.id.newTrafficTxt))
                    .setText(new_trafic_range.equals("1")?getString(R.string.have):getString(R.string.nothave));

            //only for show on path
            srcCoord = newTransitInfo.getString("src");
            dstCoord = newTransitInfo.getString("dst");


        } catch (JSONException e) {
            // On a parse failure only the stack trace is printed; srcCoord and dstCoord keep
            // whatever was read before the failure, or null if nothing was.
            e.printStackTrace();
        }
    }

    public void close(View view){
        finish();
    }

    /**
     * The spinner is shown and the button made unclickable, so tapping cannot start a second
     * request until a reply or the failure callback makes it clickable again.
     */
    public void acceptEditTransit(View view){

        progressBar.setVisibility(View.VISIBLE);
        acceptEditBtn.setClickable(false);

        // Credentials come from userPref and default to empty strings when absent; the request is
        // tagged acceptnewinfo, which returns to the callbacks as requestAction.
        String tel = userPref.getString("USERNAME", "");
        String pass = userPref.getString("PASSWORD", "");
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "acceptnewinfo")
                .build();
        httpHandler.sendRequest("acceptnewinfo", ConstantUrl.DriverUrl, requestBody);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the library's font settings apply to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getHttpResponse(String requestAction, String json) {
        try {
            // The UI is restored first, inside the try, so the button becomes usable again even
            // when the reply cannot be parsed.
            progressBar.setVisibility(View.INVISIBLE);
            acceptEditBtn.setClickable(true);

            JSONObject jsonObject = new JSONObject(json);
            String status = jsonObject.getString("status");
            // The server's msg is shown for every parsed reply, whatever the status; a missing
            // status or msg key jumps to the catch, which shows server_response_error instead.
            Toast.makeText(EditTransitDialog.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();

            if(status.equals("ok")) {
                // On success the cached transit fields are cleared and the splash screen is opened.
                // finish() only schedules the close, so the following calls still run.
                finish();
                ProductProperty.TransitInfo.resetAllField();
                startActivity(new Intent(EditTransitDialog.this, com.obnolix.driver.SplashActivity.class));
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(EditTransitDialog.this, getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void getNullHttpResponse(String requestAction) {
        // Runs instead of getHttpResponse when no reply arrived; it restores the UI and asks the
        // user to check the connection.
        progressBar.setVisibility(View.INVISIBLE);
        acceptEditBtn.setClickable(true);
        Toast.makeText(EditTransitDialog.this, getString(R.string.check_internet), Toast.LENGTH_LONG).show();
    }


    /**
     * Opens MapActivity with the new transit's src and dst strings, as read by showTransitInfo,
     * under the extras src_coord and dst_coord.
     */
    public void showPathOnMap(View view){
        Intent intent = new Intent(EditTransitDialog.this, com.obnolix.driver.MapActivity.class);
        intent.putExtra("src_coord", srcCoord);
        intent.putExtra("dst_coord", dstCoord);
        startActivity(intent);
    }
}
