/*
 * Shows six wear levels of the driver's vehicle as progress bars, filled from one server request
 * made when the activity is created. The request runs on a plain thread, sends the stored
 * credentials with action getdepreciation, and hands the reply to the UI thread. The UI thread
 * dismisses the wait dialog and sets each bar from the parsed JSON. The activity's context is
 * wrapped for Calligraphy so its text uses the app's configured font.
 */
package com.zalbeza.driver;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Depreciation extends AppCompatActivity {

    CoordinatorLayout depreciation_linearlayout;
    ContentLoadingProgressBar seekbar1, seekbar2, seekbar3, seekbar4, seekbar5, seekbar6;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_depreciation);

        new ActivityBacktask().execute();
        seekbar1 = (ContentLoadingProgressBar) findViewById(R.id.SeekBar1);
        seekbar2 = (ContentLoadingProgressBar) findViewById(R.id.SeekBar2);
        seekbar3 = (ContentLoadingProgressBar) findViewById(R.id.SeekBar3);
        seekbar4 = (ContentLoadingProgressBar) findViewById(R.id.SeekBar4);
        seekbar5 = (ContentLoadingProgressBar) findViewById(R.id.SeekBar5);
        seekbar6 = (ContentLoadingProgressBar) findViewById(R.id.SeekBar6);

        // SetJson runs after the bars are found because its reply handler writes to them.
        SetJson();
    }

    public class ActivityBacktask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        @SuppressLint("WrongViewCast")
        protected Boolean doInBackground(Void... voids) {
            depreciation_linearlayout = (CoordinatorLayout) findViewById(R.id.depreciation_linearlayout);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
            }
        }
    }

    public void SetJson() {

        // The dialog is cancelable, so the user can close it with back while the request goes on;
        // the reply handler checks isShowing before dismissing it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(true);
        pDialog.show();

        new Thread(new Runnable() {
            String jsonStr;

            @Override
            public void run() {

                SharedPreferences userPref = getSharedPreferences("userPref", MODE_PRIVATE);
                final String userName = userPref.getString("USERNAME", null);
                String password = userPref.getString("PASSWORD", null);

                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getdepreciation")
                        .build();
                HttpHandler sh = new HttpHandler();
                // Blocks this worker thread until the server replies.
                jsonStr = sh.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        try {
                            // Any exception while parsing is caught below and shows the error
                            // toast. That covers a reply that is not a JSON array, a missing field
                            // and a non-numeric value. Bars set before the failure keep their
                            // values.
                            JSONArray jsonArray = new JSONArray(jsonStr);

                            // Every object in the array sets all six bars, so with several objects
                            // the last one's values are what remain.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject c = jsonArray.getJSONObject(i);

                                // Values arrive as strings and are rounded to whole numbers, e.g.
                                // "72.6" gives 73 and "72.5" gives 73, since Math.round rounds
                                // halves up.
                                seekbar1.setProgress((int) Math.round(Double.valueOf(c.getString("roghan_motor"))));
                                seekbar2.setProgress((int) Math.round(Double.valueOf(c.getString("filter_hava"))));
                                seekbar3.setProgress((int) Math.round(Double.valueOf(c.getString("filter_roghan"))));
                                seekbar4.setProgress((int) Math.round(Double.valueOf(c.getString("lent_tormoz"))));
                                seekbar5.setProgress((int) Math.round(Double.valueOf(c.getString("lastic"))));
                                seekbar6.setProgress((int) Math.round(Double.valueOf(c.getString("filter_benzin"))));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(Depreciation.this, getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // A reply that comes later finds the dialog closed and leaves it alone.
        pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, lets Calligraphy apply the default font set
        // up in AppController.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
