/*
 * Shows the driver's trip history as a list that loads one page at a time. onCreate sets up the
 * RecyclerView and asks for the first page. The scroll listener asks for each later page once the
 * last row is in view. getjson sends the stored phone and password with action "transithistory" on
 * a worker thread, and adds the id of the last listed trip once any trips are listed. Back on the
 * UI thread it turns each returned trip into a ProductTravels row, appends it to list and sets a
 * new adapter. travelsLoading and travelsIsLast are shared by the listener and the reply handler;
 * they stop a second scroll load while one is pending and stop all scroll loads after an empty
 * page.
 */
package com.zalbeza.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolix.driver.R;
import com.obnolix.driver.DataUtils.ChangeDate;
import com.zalbeza.driver.Custom.ErrorCustomDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Travels extends AppCompatActivity implements ErrorCustomDialog.NoInternetDialogInterface{

    /**
     * countTxt shows the "count" value taken from each non-empty page.
     */
    TextView price , countTxt;
    private String TAG = Specifications.class.getSimpleName();
    HttpHandler httpHandler;
    ProgressBar loadingBar;
    RecyclerView.LayoutManager lm;
    ErrorCustomDialog noInternetCustomDialog;
    /**
     * The scroll listener sets travelsLoading before it starts a request, and the reply handler
     * clears it. travelsIsLast becomes true after a page with an empty "list" and then blocks
     * scroll loads for the rest of this activity's life.
     */
    Boolean travelsLoading = false;
    Boolean travelsIsLast = false;

    /**
     * One holder is reused for every row: each trip's fields are written into it and then passed
     * to a new ProductTravels.
     */
    ProductProperty.travels travelsData = new ProductProperty.travels();

    /**
     * Holds every trip loaded so far, in display order. The last element's id is the cursor for
     * the next page, and an empty list means the first page has not arrived yet.
     */
    private List<ProductTravels> list;
    private RecyclerView recyclerView;
    private AdapterTravels adapterTravels;

    /**
     * Lays out the list and starts the first load directly; the scroll listener only asks for
     * later pages.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_travels);

        countTxt = (TextView) findViewById(R.id.countTxt);
        httpHandler = new HttpHandler();
        loadingBar = findViewById(R.id.loadingBar);

        list = new ArrayList<>();

        lm = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.travels_rv);
        recyclerView.setLayoutManager(lm);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example of the end test: 5 visible rows starting at position 15 of 20 give 5 +
                // 15 = 20 >= 20, so the next page is requested. findFirstVisibleItemPosition
                // returns -1 when no row is laid out, and the check below excludes that case.
                int visibleItemCount = lm.getChildCount();
                int totalItemCount = lm.getItemCount();
                int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // load the next page once the end of the list is reached
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    if (pastVisibleItems >= 0) {
                        if (!travelsLoading && !travelsIsLast) {
                            // No scroll-triggered load happens before the first page is listed;
                            // that first load comes from onCreate.
                            if (list.size() > 0) {
                                travelsLoading = true;
                                getjson();
                            }
                        }
                    }
                }
            }
        });

        // First page: list is empty here, so the request carries no last_id.
        getjson();
    }

    /**
     * Shows the loading bar on the calling thread, which is the UI thread for every caller in this
     * class. It then does the network call on a new thread and hands the reply back with
     * runOnUiThread.
     */
    public void getjson() {
        loadingBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences("userPref", MODE_PRIVATE);
                final String userName = prefs.getString("USERNAME", null);
                final String password = prefs.getString("PASSWORD", null);
                // Reads list from the worker thread. list is only changed in the reply handler,
                // which runs on the UI thread.
                String lastId = null;
                if(list.size() > 0){
                    lastId = list.get(list.size() - 1).getId();
                }
                RequestBody requestBody;
                // The two bodies differ only by last_id. The first request has none; later ones
                // carry the id of the last listed trip.
                if(lastId != null){
                    requestBody = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("tel", userName)
                            .addFormDataPart("password" ,password)
                            .addFormDataPart("action" ,"transithistory")
                            .addFormDataPart("last_id" ,lastId)
                            .build();
                } else {
                    requestBody = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("tel", userName)
                            .addFormDataPart("password" ,password)
                            .addFormDataPart("action" ,"transithistory")
                            .build();
                }

                // A null result is treated below as a failed request and brings up the no-internet
                // dialog.
                final String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                runOnUiThread( new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        // Cleared here, on the UI thread, so that the next page is asked for only
                        // once this one's rows are listed.
                        travelsLoading = false;
                        loadingBar.setVisibility(View.GONE);
                        if (returnedResp != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(returnedResp);
                                // position is the index of the last row before this page is added,
                                // or 0 when the list is empty. For example, with 10 rows listed it
                                // is 9, and after the new adapter is set the list scrolls back to
                                // row 9.
                                int position = 0;
                                if(list.size() > 0 ){
                                    position = list.size() - 1;
                                }
                                JSONArray jArray = jsonObject.getJSONArray("list");
                                // An empty "list" ends paging. In that case count, rows and
                                // adapter are left as they are.
                                if(jArray.length() == 0){
                                    travelsIsLast = true;
                                } else {
                                    countTxt.setText(jsonObject.getString("count"));
                                    for (int i = 0; i < jArray.length(); i++) {
                                        // getString throws JSONException for any missing key. Rows
                                        // added to list before that point stay in it, but the
                                        // adapter is not rebuilt for this page.
                                        JSONObject c = jArray.getJSONObject(i);
                                        travelsData.id = c.getString("id");
                                        travelsData.src = c.getString("src");
                                        travelsData.dst = c.getString("dst");
                                        travelsData.two_dst = c.getString("two_dst");
                                        travelsData.car_mode = c.getString("car_mode");
                                        travelsData.passenger_id = c.getString("passenger_id");
                                        travelsData.taxi_service_id = c.getString("taxi_service_id");
                                        travelsData.lname_passenger = c.getString("lname_passenger");
                                        travelsData.fname_passenger = c.getString("fname_passenger");
                                        travelsData.passenger_tel = c.getString("passenger_tel");
                                        travelsData.driver_id = c.getString("driver_id");
                                        travelsData.lname_driver = c.getString("lname_driver");
                                        travelsData.fname_driver = c.getString("fname_driver");
                                        travelsData.request_time = c.getString("request_time");
                                        travelsData.start_time = c.getString("start_time");
                                        travelsData.end_time = c.getString("end_time");
                                        travelsData.src_title = c.getString("src_title");
                                        travelsData.dst_title = c.getString("dst_title");
                                        travelsData.two_dst_title = c.getString("two_dst_title");
                                        travelsData.pause_minutes = c.getString("pause_minutes");
                                        travelsData.valuable = c.getString("valuable");
                                        travelsData.returned = c.getString("returned");
                                        travelsData.distance = c.getString("distance");
                                        travelsData.distance1 = c.getString("distance1");
                                        travelsData.distance2 = c.getString("distance2");
                                        travelsData.service_status = c.getString("service_status");
                                        travelsData.even_and_odd_range = c.getString("even_and_odd_range");
                                        travelsData.trafic_range = c.getString("trafic_range");
                                        travelsData.vip = c.getString("vip");
                                        travelsData.ladies = c.getString("ladies");
                                        travelsData.price = c.getString("price");
                                        travelsData.p_price = c.getString("p_price");
                                        travelsData.payment_mode = c.getString("payment_mode");
                                        travelsData.worker = c.getString("worker");
                                        travelsData.status = c.getString("status");
                                        travelsData.receive_alarm = c.getString("receive_alarm");
                                        travelsData.repealer = c.getString("repealer");
                                        travelsData.repealer_reason = c.getString("repealer_reason");
                                        travelsData.snap_shot = c.getString("snap_shot");
                                        travelsData.in_order = c.getString("in_order");
                                        travelsData.booking = c.getString("booking");

                                        travelsData.lname = c.getString("lname");
                                        travelsData.fname = c.getString("fname");
                                        travelsData.tel = c.getString("tel");
                                        travelsData.avatar = c.getString("avatar");

                                        String outboundString = null;
                                        String editedReturned = null;
                                        String editedTwoDst = null;
                                        String serviceModel = null;
                                        String priceModel = null;
                                        // returned "0" and "1" map to Persian no/yes labels; any
                                        // other value leaves editedReturned null.
                                        switch (travelsData.returned) {
                                            case "0":
                                                editedReturned = "ندارد";
                                                break;
                                            case "1":
                                                editedReturned = "دارد";
                                                break;
                                        }
                                        // two_dst values "0,0" and "0.0" both give the Persian
                                        // "none" label; any other value shows the second
                                        // destination's title instead.
                                        switch (travelsData.two_dst) {
                                            case "0,0":
                                                editedTwoDst = "ندارد";
                                                break;
                                            case "0.0":
                                                editedTwoDst = "ندارد";
                                                break;
                                            default:
                                                editedTwoDst = travelsData.two_dst_title;
                                        }

                                        // request_time is expected as "YYYY-MM-DD hh:mm:ss". The
                                        // part before the space is split on "-" into year, month
                                        // and day for GregorianToPersian, and the result is read
                                        // back with toString.
                                        String g_date  = travelsData.request_time.split(" ")[0];
                                        String[] gregorian_date = g_date.split("-");

                                        ChangeDate changeDate = new ChangeDate();

                                        changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]), Integer.valueOf(gregorian_date[1]), Integer.valueOf(gregorian_date[2]));

                                        String date = changeDate.toString();
                                        // Every status, including "3" and "4", reaches the same
                                        // assignment: lname_driver joined directly to the "fname"
                                        // field, with no separator.
                                        switch (travelsData.status) {
                                            case "3":
                                            case "4":
                                            default:
                                                outboundString = travelsData.lname_driver + travelsData.fname;
                                        }


                                        // service_status "1" to "3" pick a Persian service label
                                        // and p_price "0" or "1" pick a payment label. Any other
                                        // value leaves the label null.
                                        switch (travelsData.service_status) {
                                            case "1":
                                                serviceModel = "معمولی";
                                                break;
                                            case "2":
                                                serviceModel = "بانوان";
                                                break;
                                            case "3":
                                                serviceModel = "طلایی";
                                                break;
                                        }

                                        switch (travelsData.p_price) {
                                            case "0":
                                                priceModel = "نقدی";
                                                break;
                                            case "1":
                                                priceModel = "اعتباری";
                                                break;
                                        }

                                        // The arguments follow the ProductTravels constructor's
                                        // order; travelsData.id is passed in two places.
                                        ProductTravels productTravels = new ProductTravels(travelsData.src_title, travelsData.dst_title, travelsData.pause_minutes, travelsData.price, editedReturned, editedTwoDst, date, travelsData.status, outboundString, travelsData.car_name, serviceModel, priceModel, travelsData.start_time, travelsData.end_time, travelsData.id, travelsData.avg_rate, travelsData.id);
                                        list.add(productTravels);
                                    }

                                    // After every non-empty page, a new adapter over the whole
                                    // list replaces the old one. Then the view scrolls back to
                                    // position.
                                    adapterTravels = new AdapterTravels(Travels.this, list);
                                    recyclerView.setAdapter(adapterTravels);
                                    recyclerView.scrollToPosition(position);
                                }
                            } catch (JSONException e) {
                                // A malformed reply is logged and dropped. travelsIsLast is not
                                // changed, so a later scroll can ask again.
                                travelsLoading = false;
                                e.printStackTrace();
                            }
                        } else {
                            // The dialog is created once and reused; retryClicked dismisses it and
                            // loads again.
                            if(noInternetCustomDialog == null) {
                                noInternetCustomDialog = new ErrorCustomDialog(Travels.this, Travels.this, getString(R.string.check_internet));
                            }

                            // The dialog is shown only while this activity's window is on screen,
                            // so a reply that arrives after the screen is hidden brings up no
                            // dialog.
                            boolean isShown = Travels.this.getWindow().getDecorView().getRootView().isShown();
                            if(isShown) {
                                noInternetCustomDialog.show();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its fonts apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void retryClicked() {
        // Called by the dialog's retry action. It reuses the current paging state, so while list
        // is unchanged it repeats the same request, with the same last_id.
        noInternetCustomDialog.dismiss();
        getjson();
    }
}
