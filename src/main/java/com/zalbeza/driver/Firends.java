/*
 * Lists referral entries in a paged RecyclerView and loads more pages from the server as the user
 * scrolls. getRefs runs on a background thread and sends the stored credentials with action
 * refinfo and the id of the last loaded item. Back on the UI thread it parses the JSON array into
 * ProductFirends objects, appends them to list and hands list to the adapter. The isLoading and
 * isLastItem flags are shared by the scroll listener and getRefs: they stop overlapping requests
 * and stop requests after an empty page. shareClicked sends a text built from string resources and
 * the driver's hash through the system chooser.
 */
package com.zalbeza.driver;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obnolix.driver.R;
import com.obnolix.driver.DataUtils.ChangeDate;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Firends extends AppCompatActivity {

    RecyclerView recyclerView;
    List<ProductFirends> list;
    RecyclerView.LayoutManager l_manager;
    AdapterFirends adapterFirends;
    LinearLayout Coordinatorlayout_firends;
    /**
     * Set true when getRefs starts and back to false when its reply is handled on the UI thread,
     * so scrolling during a request starts no second one.
     */
    Boolean isLoading = false;
    /**
     * Becomes true once a page comes back as an empty array and is never reset, so no further
     * pages are requested while this activity lives.
     */
    Boolean isLastItem = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_firends);
        recyclerView = (RecyclerView)findViewById(R.id.firends_rv);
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
                // The load fires when the last visible row reaches the end of the data: with 8
                // rows visible from position 42 of 50 items, 8 + 42 >= 50 and a new page is
                // requested.
                final int visibleItemCount = l_manager.getChildCount();
                final int totalItemCount = l_manager.getItemCount();
                // findFirstVisibleItemPosition gives -1 when no row is shown, which the >= 0 check
                // excludes; the list.size() check leaves the first page to the call in onCreate.
                final int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                if(visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0
                        && !isLoading && !isLastItem) {
                    // load the next page when scrolled to the end
                    if ( list.size() > 0 )
                        getRefs();
                }
            }
        });

        adapterFirends = new AdapterFirends(Firends.this, list);
        recyclerView.setAdapter(adapterFirends);

        // Requests the first page; lastId will be "0" here because list is still empty.
        getRefs();
    }

    public void getRefs () {

        isLoading = true;
        // The dialog is cancelable, so the user may dismiss it while the request runs; the reply
        // is still processed afterwards.
        final ProgressDialog pDialog = new ProgressDialog(Firends.this);
        pDialog.setMessage(getString(R.string.waitstr));
        pDialog.setCancelable(true);
        pDialog.show();


        // The network call runs off the main thread, while every change to list, the flags and the
        // views happens in the runOnUiThread block.
        new Thread(new Runnable() {
            String jsonStr;
            @Override
            public void run() {

                final SharedPreferences userPref = getSharedPreferences("userPref", MODE_PRIVATE);
                // Missing credentials default to null here, unlike the empty-string defaults used
                // in EditTransitDialog.
                String userName = userPref.getString("USERNAME", null);
                String password = userPref.getString("PASSWORD", null);

                String lastId = "0";

                // The id of the last held item is sent as last_id, and "0" when list is empty.
                if(list.size() > 0)
                    lastId = list.get(list.size() - 1).get_id();


                RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "refinfo")
                        .addFormDataPart("last_id", lastId)
                        .build();

                HttpHandler handler = new HttpHandler();
                jsonStr = handler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                Log.e("jsonStrjsonStrjsonStr","" + jsonStr );

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // isLoading is cleared before parsing, so a reply that fails to parse
                            // still lets the next scroll request again.
                            isLoading = false;

                            JSONArray jsonArray = new JSONArray(jsonStr);
                            // Only an empty array marks the end; a non-empty page leaves
                            // isLastItem false even if it holds fewer items than earlier pages.
                            if(jsonArray.length() == 0) isLastItem = true;
                            for(int i = 0 ; i < jsonArray.length() ; i++) {

                                JSONObject item = jsonArray.getJSONObject(i);

                                // Only the part before the first space is used, split on '-' into
                                // year, month and day for the Persian conversion.
                                String[] gregorian_date = item.getString("date_last_transit").split(" ")[0].split("-");
                                ChangeDate changeDate = new ChangeDate();
                                // An empty or non-numeric date (no transit yet) leaves the date
                                // blank; the item is still listed.
                                String persian_date = "";
                                try {
                                    changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]), Integer.valueOf(gregorian_date[1]), Integer.valueOf(gregorian_date[2]));
                                    persian_date = changeDate.toString();
                                } catch (NumberFormatException e) {
                                }
                                String passenger_is;
                                // A passenger_is value equal to "1" picks the first label, and any
                                // other value picks the second.
                                if (item.getString("passenger_is").equals("1"))
                                    passenger_is = "مسافر";
                                else
                                    passenger_is = "راننده";
                                // The item's id is passed as the last constructor argument;
                                // getRefs later reads it back through get_id to build last_id.
                                ProductFirends productFirends = new ProductFirends(item.getString("name") , persian_date ,
                                        item.getString("count_transits") , item.getString("price_last_transit") ,
                                        item.getString("all_commission") ,  passenger_is, item.getString("id")) ;
                                list.add(productFirends);
                            }
                        } catch (Exception e) {
                            // Any failure, including a reply that is not a JSON array, stops the
                            // loop but keeps the items already added, because the dismissal and
                            // refresh below run outside the try.
                            e.printStackTrace();
                        }

                        if(pDialog.isShowing())
                            pDialog.dismiss();

                        // The whole list, not just the new page, is passed to the adapter after
                        // every request.
                        adapterFirends.refreshList(list);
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
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void shareClicked(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The share text joins string resources, with break_str between some parts, and includes
        // ProductProperty.Driver.hash twice.
        send.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.send_cod_1) +
                " " + ProductProperty.Driver.hash + " " + getResources().getString(R.string.send_cod_2) +
                getResources().getString(R.string.break_str) + getResources().getString(R.string.send_cod_3) +
                getResources().getString(R.string.break_str) + getResources().getString(R.string.send_cod_4)
                + getResources().getString(R.string.break_str) + getResources().getString(R.string.send_cod_5) +
                ProductProperty.Driver.hash);
        // When no app can take the ACTION_SEND intent, the exception is swallowed and nothing is
        // shown.
        try {
            startActivity(Intent.createChooser(send,"Send OBNOLIX..."));
        } catch (ActivityNotFoundException ex) {
        }
    }

}
