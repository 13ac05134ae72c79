package com.zalbeza.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.obnolix.driver.R;
import com.zalbeza.driver.Custom.ErrorCustomDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the driver's bookings fetched from the server. A failed fetch opens a dialog whose retry
 * button triggers a reload.
 */
public class Reservation extends AppCompatActivity implements ErrorCustomDialog.NoInternetDialogInterface {
    private List<ReserveMarkerObject> list;
    AdapterReservation adapterReservation;
    RecyclerView recyclerView;
    ProgressBar loadingSpinner;
    ErrorCustomDialog noInternetCustomDialog;
    HttpHandler httpHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_reservation);
        // Keeps the display on while this screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        noInternetCustomDialog = new ErrorCustomDialog(this, this, getString(R.string.check_internet));

        httpHandler = new HttpHandler();
        list = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.reservation_rv);
        RecyclerView.LayoutManager l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);

        // The first load happens here. Reloads come from retryClicked and from the map screen
        // returning RESULT_OK.
        new ActivityBacktask().execute();
    }

    @Override
    public void retryClicked() {
        noInternetCustomDialog.dismiss();
        new ActivityBacktask().execute();
    }

    /**
     * Fetch and parse run in doInBackground, off the UI thread. The spinner and adapter are
     * updated in onPreExecute and onPostExecute, on the UI thread.
     */
    public class ActivityBacktask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            loadingSpinner.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @SuppressLint("WrongViewCast")
        @Override
        protected Boolean doInBackground(Void... voids) {
            String returnedResp, userName, password;
            SharedPreferences userPref = getSharedPreferences("userPref", MODE_PRIVATE);
            // Missing credentials are sent as empty strings rather than null.
            userName = userPref.getString("USERNAME", "");
            password = userPref.getString("PASSWORD", "");
            RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", userName)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", "getmybookinglist")
                    .build();
            returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
            if (returnedResp != null) {
                // The list is cleared only once a response has arrived, so a failed request keeps
                // the previous entries.
                list.clear();
                try {
                    // The response must be a JSON array. A missing key or a parse error stops the
                    // loop, keeps the entries parsed so far, and still returns true. A partial or
                    // empty list is therefore shown instead of the retry dialog.
                    JSONArray jsonArray = new JSONArray(returnedResp);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject reserveObj = jsonArray.getJSONObject(i);
                        // Distance is not in this response and is passed as an empty string.
                        ReserveMarkerObject reserveMarkerObject = new ReserveMarkerObject(reserveObj.getString("id"),
                                reserveObj.getString("src"),
                                reserveObj.getString("dst"),
                                reserveObj.getString("two_dst"),
                                reserveObj.getString("src_title"),
                                reserveObj.getString("dst_title"),
                                reserveObj.getString("two_dst_title"),
                                reserveObj.getString("pause_minutes"),
                                reserveObj.getString("payment_mode"),
                                reserveObj.getString("price"),
                                reserveObj.getString("p_price"),
                                "",
                                reserveObj.getString("returned"),
                                reserveObj.getString("trafic_range"),
                                reserveObj.getString("in_order"),
                                reserveObj.getString("even_and_odd_range"),
                                reserveObj.getString("start_time"),
                                reserveObj.getString("passenger_name"),
                                reserveObj.getString("passenger_tel"));
                        list.add(reserveMarkerObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            loadingSpinner.setVisibility(View.GONE);
            if (aBoolean) {
                // A new adapter is created on every successful load, pointing at the same list.
                adapterReservation = new AdapterReservation(Reservation.this, list);
                recyclerView.setAdapter(adapterReservation);
            } else {
                // The dialog is shown only while this window's views are on screen.
                if (getWindow().getDecorView().getRootView().isShown()) {
                    noInternetCustomDialog.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showOnMap(View view) {
        Intent intent = new Intent(this, ReservesTransitMarkers.class);
        // Request code 1 is what onActivityResult checks before reloading.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK){
            new ActivityBacktask().execute();
        }
    }
}
