/*
 * Shows the driver's trip history as a paged list. onCreate wires the RecyclerView and adapter and
 * asks for the first page, and a scroll listener asks for the next page when the last loaded row
 * comes into view. Each request posts the stored credentials plus the id of the last trip already
 * held, so the server can continue after it. getHttpResponse passes the returned array to the
 * adapter and updates the trip count. The flags travelsLoading and travelsIsLast, shared by the
 * listener and the callbacks, keep at most one request outstanding and stop paging after an empty
 * page.
 */
package com.obnolix.driver;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.TravelObject;
import com.obnolix.driver.adapter.TravelListAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TravelListActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, TravelListAdapter.ShowTravelEmptyViewInterface {
    RecyclerView.LayoutManager l_manager;
    /**
     * Set when a request is sent and cleared in both response callbacks; the scroll listener
     * checks it so a burst of scroll events sends only one request.
     */
    Boolean travelsLoading = false;
    /**
     * Becomes true once a page arrives with no entries and is never reset here, so paging stops
     * for the life of the activity.
     */
    Boolean travelsIsLast = false;
    /**
     * The same instance is handed to the adapter; getTraveljson reads its size and last element to
     * build the next request.
     */
    private List<TravelObject> list;
    TravelListAdapter travelListAdapter;
    ProgressBar loadingBar;
    RecyclerView recyclerView;
    TextView tripCount;
    RelativeLayout parentContent;
    Snackbar internetSnackbar;
    HttpHandler httpHandler;
    TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //**************
        //organize change language here
        //**************
        ((ObnolixApplication) getApplication()).changeLanguage(this);

        setContentView(R.layout.travel_list);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        tripCount = (TextView) findViewById(R.id.tripCount);
        parentContent = (RelativeLayout) findViewById(R.id.parentContent);
        emptyView = (TextView) findViewById(R.id.emptyView);
        httpHandler = new HttpHandler(this, this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);
        list = new ArrayList<>();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = l_manager.getChildCount();
                int totalItemCount = l_manager.getItemCount();
                int pastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Example: 6 children on screen, first visible position 14, 20 items in total
                // gives 6 + 14 = 20 >= 20, so the last row is showing and the next page is
                // requested.
                if ((visibleItemCount + pastVisibleItem) >= totalItemCount) {
                    // findFirstVisibleItemPosition returns -1 when no row is laid out, which would
                    // otherwise pass the check above on an empty list.
                    if (pastVisibleItem >= 0) {
                        if (!travelsLoading && !travelsIsLast) {
                            // Only continues paging; the first page always comes from onCreate, so
                            // an empty list never triggers a request from scrolling.
                            if (list.size() > 0)
                                getTraveljson();
                        }
                    }
                }
            }
        });
        travelListAdapter = new TravelListAdapter(this, list, this);
        recyclerView.setAdapter(travelListAdapter);
        // Initial load runs with an empty list, so no last_id is sent.
        getTraveljson();

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //**************
        //view intro
        //set ID for your guideview like app:targetId="@{@id/guideView}"
        //**************
        obnolixApplication.showIntro(findViewById(R.id.guideView), "travelList", getString(R.string.pin_report_title_str), getString(R.string.pin_report_intro_str), this);
    }

    void getTraveljson() {

        // Drops a retry Snackbar left by an earlier failure before trying again.
        if (internetSnackbar != null)
            internetSnackbar.dismiss();
        travelsLoading = true;
        loadingBar.setVisibility(View.VISIBLE);
        String username = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        String last_id;
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        builder.addFormDataPart("tel", username).addFormDataPart("password", password).addFormDataPart("action", "getTripsHistory");
        // The cursor is the id of the last trip held, or "0" for an empty list. It is sent only
        // when it is not "0", so the first request omits it, and a trip whose id is the string "0"
        // is treated like an empty list.
        if (list.size() > 0)
            last_id = list.get(list.size() - 1).getTravelId();
        else
            last_id = "0";
        if (!last_id.equals("0"))
            builder.addFormDataPart("last_id", last_id);
        RequestBody requestBody = builder.build();

        // The "transithistory" tag is passed back to the callbacks, but this activity does not
        // inspect it.
        httpHandler.sendRequest("transithistory", ConstantsURL.getTripsHistory, requestBody);
    }

    //****************
    // This methode runs if OkHttp receive a successful response.
    // @getRessponse returns a json data type and @type shows type of receive
    //****************
    @Override
    public void getHttpResponse(String type, String getRessponse) {
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            // Cleared before parsing, so a malformed reply does not block later requests; the
            // catch clears it too.
            travelsLoading = false;
            JSONObject jsonObject = new JSONObject(getRessponse);
            // The header shows the server's "count" value, not the number of rows loaded so far.
            int count = jsonObject.getInt("count");
            String countStr = getString(R.string.trip_count) + " " + count;
            tripCount.setText(countStr);
            JSONArray array = jsonObject.getJSONArray("list");
            travelListAdapter.notifyData(array);
            // The array reaches the adapter before the end check, and an empty page is what marks
            // the end.
            if (array.length() == 0) {
                travelsIsLast = true;
            }

        } catch (JSONException e) {
            // A parse failure only shows a toast and leaves travelsIsLast unchanged. Paging
            // resumes on the next scroll only if some rows are already loaded, because the
            // listener needs a non-empty list.
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            travelsLoading = false;
            e.printStackTrace();
        }
    }

    //**************
    //When something goes wrong with the internet
    //getRessponse is null because something went wrong with the data transfer
    //**************
    @Override
    public void getNullHttpResponse(String type) {
        // Clearing the flag lets both the Snackbar's retry and later scrolls send a new request.
        travelsLoading = false;
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    //**************
    // applies the custom font
    //**************
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //**************
    // This methode runs if the wificonnection or an other connection is lost
    //**************
    public void showRefreshSnakeBar() {
        // LENGTH_INDEFINITE keeps the bar until the user retries or getTraveljson dismisses it,
        // which is why the instance is kept in a field.
        internetSnackbar = Snackbar
                .make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getTraveljson();
                    }
                });

        internetSnackbar.setActionTextColor(Color.YELLOW);

        View sbView = internetSnackbar.getView();
        // snackbar_text is the design library's message view inside the Snackbar layout; it is
        // recolored white here.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();

    }

    //**************
    //Definition of the interface, shows an empty view if list of adapter contains no value.
    //**************
    @Override
    public void showTravelEmptyView(boolean show) {
        // Called by the adapter through ShowTravelEmptyViewInterface to toggle the placeholder
        // text.
        emptyView.setVisibility(show == true ? View.VISIBLE : View.INVISIBLE);
    }
}
