/*
 * Shows the driver's bookings in a RecyclerView fed from one list that this activity refills.
 * getReserves posts the credentials. The answer comes back either to getHttpResponse, which
 * rebuilds the list and toggles the empty text, or to getNullHttpResponse, which opens the retry
 * dialog. retryClicked and a RESULT_OK from the map screen both call getReserves again. A receiver
 * registered in onCreate and unregistered in onDestroy forwards booking chat messages to the
 * adapter.
 */
package com.obnolix.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.ReserveObject;
import com.obnolix.driver.adapter.ReserveListAdapter;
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
 * Lists the driver's accepted bookings fetched from the server. A failed fetch opens a dialog
 * whose retry button triggers a reload. A booking chat message (RESERVE_FCM_NEW_MESSAGE) is handed
 * to the adapter.
 */
public class ReservesListActivity extends AppCompatActivity implements ErrorCustomDialog.NoInternetDialogInterface,
        HttpHandler.HttpResponseInterface, ReserveListAdapter.VisibleEmptyViewInterface {
    /**
     * Passed to the adapter at creation and afterwards only cleared and refilled, never replaced,
     * before notifyDataSetChanged is called.
     */
    private List<ReserveObject> list;
    ReserveListAdapter reserveListAdapter;
    RecyclerView recyclerView;
    ProgressBar loadingSpinner;
    TextView emptyView;
    /**
     * Built once and reused for every failure; its retry button calls back into retryClicked,
     * because this activity is its listener.
     */
    ErrorCustomDialog noInternetCustomDialog;
    HttpHandler httpHandler;
    BroadcastReceiver newMsgReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.content_reservation);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        // Keeps the display on while this screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        emptyView = (TextView) findViewById(R.id.emptyView);
        noInternetCustomDialog = new ErrorCustomDialog(this, this, getString(R.string.check_internet));

        httpHandler = new HttpHandler(this, this);
        list = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.reservation_rv);
        RecyclerView.LayoutManager l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);
        // The third argument lets the adapter call visibleEmptyView and finishReserveActivity.
        reserveListAdapter = new ReserveListAdapter(this, list, this);
        recyclerView.setAdapter(reserveListAdapter);

        // The message JSON is {msg, is_booking}, where is_booking holds the booking's id.
        newMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject msgJson = new JSONObject(intent.getStringExtra("msg_json"));
                    // A message that is not JSON, or that lacks msg or is_booking, is logged and
                    // dropped.
                    reserveListAdapter.arrivedNewMsg(msgJson.getInt("is_booking"), msgJson.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered here rather than in onResume, so messages are handled even while the screen
        // is in the background, until onDestroy.
        registerReceiver(newMsgReceiver, new IntentFilter("RESERVE_FCM_NEW_MESSAGE"));

        // The first load happens here. Reloads come from retryClicked and from the map screen
        // returning RESULT_OK.
        getReserves();
    }

    @Override
    public void retryClicked() {
        // Closes the dialog before the new request; a second failure shows it again through
        // getNullHttpResponse.
        noInternetCustomDialog.dismiss();
        getReserves();
    }

    /**
     * The spinner shows until one of the response callbacks hides it.
     */
    void getReserves() {
        loadingSpinner.setVisibility(View.VISIBLE);
        String userName, password;
        // Missing credentials are sent as empty strings rather than null.
        userName = SharedPreferencesManager.read("USERNAME", "");
        password = SharedPreferencesManager.read("PASSWORD", "");
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", userName)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getmybookinglist")
                .build();
        // Each response rebuilds the whole list, so when two requests overlap, the rows come from
        // whichever answer arrives last.
        httpHandler.sendRequest("getmybookinglist", ConstantsURL.getMyBookingsList, requestBody);
    }

    @Override
    public void getHttpResponse(String action, String returnedResp) {
        // Hidden first, so the spinner goes away whatever the body holds.
        loadingSpinner.setVisibility(View.GONE);
        // The list is cleared only once a response has arrived, so a failed request keeps
        // the previous entries.
        list.clear();
        try {
            // The response must be a JSON array. A missing key or a parse error stops the
            // loop and keeps the entries parsed so far. A partial or empty list is therefore
            // shown instead of the retry dialog.
            JSONArray jsonArray = new JSONArray(returnedResp);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject reserveObj = jsonArray.getJSONObject(i);
                // No message count comes in this response, so each row starts at 0.
                ReserveObject reserveObject = new ReserveObject(reserveObj.getInt("id"),
                        reserveObj.getString("src"),
                        reserveObj.getString("dst"),
                        reserveObj.getString("two_dst"),
                        reserveObj.getString("src_title"),
                        reserveObj.getString("dst_title"),
                        reserveObj.getString("two_dst_title"),
                        reserveObj.getString("price"),
                        reserveObj.getString("p_price"),
                        reserveObj.getInt("traffic_range"),
                        reserveObj.getInt("even_and_odd_range"),
                        reserveObj.getInt("returned"),
                        reserveObj.getString("start_time"),
                        reserveObj.getInt("pause_minutes"),
                        reserveObj.getString("payment_mode"),
                        reserveObj.getString("passenger_name"),
                        reserveObj.getString("passenger_tel"),
                        reserveObj.getInt("in_order"),
                        0);
                list.add(reserveObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the try block on every response, so the adapter is told of the change even
        // when parsing stopped at the first element.
        reserveListAdapter.notifyDataSetChanged();
        // Reads the same list, so the empty text appears exactly when no booking was parsed.
        visibleEmptyView();
    }

    @Override
    public void getNullHttpResponse(String action) {
        loadingSpinner.setVisibility(View.GONE);
        // The dialog is shown only while this window's views are on screen.
        if (getWindow().getDecorView().getRootView().isShown()) {
            noInternetCustomDialog.show();
        }
    }

    @Override
    public void visibleEmptyView() {
        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void finishReserveActivity() {
        // Lets the adapter close this screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Plain back behaviour; unlike the rating screen, nothing blocks it here.
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showOnMap(View view) {
        Intent intent = new Intent(this, MapReservesActivity.class);
        // Request code 1 is what onActivityResult checks before reloading.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled map screen, leaves the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK){
            getReserves();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it, the receiver would outlive this
        // activity.
        unregisterReceiver(newMsgReceiver);
    }
}
