/*
 * Shows the driver's profile, vehicle details and bank account fields, and lets the driver save
 * new bank details to the server. onCreate binds the views, then starts GetInfoTask, which posts
 * the stored phone and password with action "ratinginfo" and fills every field from the reply. If
 * that fails, an error dialog offers a retry that starts a fresh GetInfoTask. setBankInfo runs
 * SetBankInfo with the three bank fields; it posts action "setbankinfo" and shows the server's
 * "msg" as a toast. Both tasks share httpHandler and loadingBar, which onCreate sets up before the
 * first task starts.
 */
package com.zalbeza.driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.zalbeza.driver.Custom.ErrorCustomDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Specifications extends AppCompatActivity {

    private ProgressDialog pDialog;
    EditText bank_name;
    EditText shaba_number;
    EditText sahebe_hesab_name;

    TextView name_auto;
    TextView model_auto;
    TextView pelak_auto_left;
    TextView pelak_auto_right;
    TextView color_auto;
    TextView name;
    TextView mobile;
    LinearLayout specifications_coordinatorlayout;
    /**
     * One HttpHandler serves both tasks, and each task's doInBackground calls it on a worker
     * thread.
     */
    HttpHandler httpHandler;
    /**
     * Each task makes this visible in onPreExecute and hides it in onPostExecute whatever the
     * outcome, so when two tasks overlap, the first to finish hides it.
     */
    View loadingBar;
    Button record_bank;
    private RecyclerView rv;

    private String TAG = Specifications.class.getSimpleName();

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_specifications);
        bank_name = (EditText) findViewById(R.id.bank_name);
        shaba_number = (EditText) findViewById(R.id.shaba_number);
        sahebe_hesab_name = (EditText) findViewById(R.id.sahebe_hesab_name);

        record_bank = (Button) findViewById(R.id.record_bank);
        name = (TextView) findViewById(R.id.specification_name);
        mobile = (TextView) findViewById(R.id.specification_mobile);
        name_auto = (TextView) findViewById(R.id.specification_name_auto);
        model_auto = (TextView) findViewById(R.id.specification_model_auto);
        pelak_auto_left = (TextView) findViewById(R.id.specification_pelak_auto_left);
        pelak_auto_right = (TextView) findViewById(R.id.specification_pelak_auto_right);

        color_auto = (TextView) findViewById(R.id.specification_color_auto);

        loadingBar = (View) findViewById(R.id.loadingBar);
        httpHandler = new HttpHandler();

        // Loading starts only after every view is bound, because onPostExecute writes straight
        // into them.
        new GetInfoTask(Specifications.this).execute();

    }

    /**
     * The arguments are passed as shaba, bank name, account holder; SetBankInfo reads them as
     * strings[0], strings[1] and strings[2] and sends them as shomare_shaba, bank_name and
     * sahebe_hesab.
     */
    public void setBankInfo(View v) {
        new SetBankInfo().execute(shaba_number.getText().toString(), bank_name.getText().toString(), sahebe_hesab_name.getText().toString());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Posts the bank fields with the stored login and reports the reply as a toast; a null result
     * from doInBackground stands for either no reply or a body that is not valid JSON.
     */
    public class SetBankInfo extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Credentials come from the private "userPref" store; a missing key sends an empty
            // string instead of failing here.
            SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
            String userName = prefs.getString("USERNAME", "");
            String password = prefs.getString("PASSWORD", "");

            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", userName)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "setbankinfo")
                    .addFormDataPart("shomare_shaba", strings[0])
                    .addFormDataPart("sahebe_hesab", strings[2])
                    .addFormDataPart("bank_name", strings[1])
                    .build();
            // A null response leaves jsonObject null, and so does a body that is not valid JSON,
            // because the exception is only printed.
            String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
            JSONObject jsonObject = null;
            if (returnedResp != null) {
                try {
                    jsonObject = new JSONObject(returnedResp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loadingBar.setVisibility(View.GONE);
            if (jsonObject != null) {
                try {
                    // A missing "msg" key makes getString throw, so no toast appears and the
                    // exception is only printed.
                    if (jsonObject.getString("msg") != null) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(Specifications.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result, whether from no reply or bad JSON, is reported as a connectivity
                // problem.
                Toast.makeText(Specifications.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Async task class to get json by making HTTP call
     */
    public class GetInfoTask extends AsyncTask<String, Void, JSONObject> implements ErrorCustomDialog.NoInternetDialogInterface {

        /**
         * The context the error dialog is built with; the activity passes itself.
         */
        Context mContext;
        /**
         * Kept so that retryClicked can dismiss the dialog this task showed.
         */
        ErrorCustomDialog noInternetCustomDialog;

        public GetInfoTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            // Same credential lookup as SetBankInfo, but the only extra part is action
            // "ratinginfo".
            SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
            String userName = prefs.getString("USERNAME", "");
            String password = prefs.getString("PASSWORD", "");

            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", userName)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "ratinginfo")
                    .build();
            String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
            JSONObject jsonObject = null;
            if (returnedResp != null) {
                try {
                    jsonObject = new JSONObject(returnedResp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            loadingBar.setVisibility(View.GONE);
            if (jsonObject != null) {
                // All fields are read inside one try, so the first missing key stops the rest. For
                // example, without "car_model" the fields set before it keep their new text, while
                // the plate, color and name stay as they were.
                try {
                    bank_name.setText(jsonObject.getString("bank_name"));
                    shaba_number.setText(jsonObject.getString("shomare_shaba"));
                    sahebe_hesab_name.setText(jsonObject.getString("sahebe_hesab"));

                    mobile.setText(jsonObject.getString("tel"));
                    name_auto.setText(jsonObject.getString("car_name"));
                    model_auto.setText(jsonObject.getString("car_model"));

                    // pelak is shown when it splits on single spaces into at least four parts,
                    // since indexes 0 to 3 are read; an empty or shorter plate is not shown. For
                    // example, "11 A 222 33" shows " A 11" on the right and "22233" on the left.
                    String pelak[] = jsonObject.getString("pelak").split(" ");
                    if (pelak.length > 3) {
                        pelak_auto_right.setText(" " + pelak[1] + " " + pelak[0]);
                        pelak_auto_left.setText(pelak[2] + pelak[3]);
                    }

                    color_auto.setText(jsonObject.getString("color"));

                    name.setText(jsonObject.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // The dialog is built in every failure case but shown only while the activity's
                // window is on screen; otherwise no retry is offered.
                noInternetCustomDialog = new ErrorCustomDialog(mContext, this, getString(R.string.check_internet));
                if (Specifications.this.getWindow().getDecorView().getRootView().isShown())
                    noInternetCustomDialog.show();
            }

        }

        @Override
        public void retryClicked() {
            // A new task is started instead of re-running this one, because an AsyncTask can
            // execute only once.
            noInternetCustomDialog.dismiss();
            new GetInfoTask(Specifications.this).execute();
        }
    }

}
