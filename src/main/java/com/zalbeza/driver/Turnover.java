/*
 * A fragment that lists the driver's turnover entries one page at a time. onCreateView sets up the
 * list and asks for the first page with an empty last id. The scroll listener asks for the next
 * page, using the last row's turnover code, once the end is in view. getJson sends the stored
 * credentials with action "getturnover" on a worker thread. Back on the UI thread, each array
 * element becomes a ProductTurnOver with a converted date, a time and a payment label.
 * turnoverLoading and turnoverIsLast gate the scroll loads.
 */
package com.zalbeza.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.obnolix.driver.DataUtils.ChangeDate;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Turnover extends Fragment {
    RecyclerView.LayoutManager l_manager;
    AdapterTurnOver adapterTurnOver;
    RecyclerView recyclerView;
    List<ProductTurnOver> list;
    TextView emptyView;
    ProgressBar loadingBar;
    LinearLayout finance_LinearLayout;
    /**
     * The scroll listener sets turnoverLoading, and any reply clears it. turnoverIsLast becomes
     * true after an empty page and stops further scroll loads.
     */
    Boolean turnoverLoading = false;
    Boolean turnoverIsLast = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.turnover, container, false);

        emptyView = view.findViewById(R.id.emptyView);
        loadingBar = view.findViewById(R.id.loadingBar);

        recyclerView = view.findViewById(R.id.turnover_rv);
        l_manager = new LinearLayoutManager(getContext());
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
                int pastVisibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // load the next page once the end of the list is reached
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    if (pastVisibleItems >= 0) {
                        if (!turnoverLoading && !turnoverIsLast) {
                            if (list.size() > 0) {
                                turnoverLoading = true;
                                // list is non-empty at this point, so the cursor is always
                                // getTurnover_code_travels of the last row.
                                getJson(list.size() > 0 ? list.get(list.size() - 1).getTurnover_code_travels() : "");
                            }
                        }
                    }
                }
            }
        });

        // The empty lastId marks the first page; the reply handler checks it to decide whether to
        // show emptyView.
        getJson("");

        return view;
    }

    /**
     * lastId is "" for the first page, otherwise the cursor from the last row. The loading bar is
     * shown on the calling UI thread before the worker thread starts.
     */
    private void getJson(final String lastId) {
        loadingBar.setVisibility(View.VISIBLE);
        // Taken here, while attached: the reply may come after the user has left the screen.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            private String jsonStr;

            @Override
            public void run() {
                SharedPreferences prefs = activity.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                final String userName = prefs.getString("USERNAME", null);
                final String password = prefs.getString("PASSWORD", null);
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password" ,password)
                        .addFormDataPart("action" ,"getturnover")
                        .addFormDataPart("last_id" ,lastId)
                        .build();

                HttpHandler sh = new HttpHandler();
                jsonStr = sh.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        turnoverLoading = false;
                        loadingBar.setVisibility(View.GONE);
                        // turnoverLoading and the bar are reset before this check. If the fragment
                        // was detached in the meantime, the reply is dropped, because
                        // getResources, getString and getContext below need an attached fragment.
                        if (!isAdded())
                            return;
                        if (jsonStr != null) {
                            try {
                                // The reply is a bare JSON array of entries, with no wrapping
                                // object.
                                JSONArray jsonArray = new JSONArray(jsonStr);
                                if(jsonArray.length() == 0){
                                    turnoverIsLast = true;
                                }
                                // Example: the first request ("") returning [] shows emptyView. A
                                // later empty page hides it and leaves the rows already listed.
                                if(jsonArray.length() == 0 && lastId.equals("")){
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject c = jsonArray.getJSONObject(i);
                                    // updated_at is expected as "YYYY-MM-DD hh:mm:ss". full[0]
                                    // goes to GregorianToPersian, and full[1], the time, is shown
                                    // as it is.
                                    String date  = c.getString("updated_at");
                                    String[] full= date.split(" ");
                                    String[] gregorian_date = full[0].split("-");

                                    ChangeDate changeDate = new ChangeDate();
                                    changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]) , Integer.valueOf(gregorian_date[1]) , Integer.valueOf(gregorian_date[2]));
                                    date = changeDate.toString();

                                    // payment_mode "1" to "5" map to string resources; any other
                                    // value leaves pay_mode null.
                                    String pay_mode = null ;
                                    if(c.getString("payment_mode").equals("1")){
                                        pay_mode = getResources().getString(R.string.crediting_str);
                                    } else if(c.getString("payment_mode").equals("2")){
                                        pay_mode = getResources().getString(R.string.cash_str);
                                    } else if(c.getString("payment_mode").equals("3")){
                                        pay_mode = getResources().getString(R.string.gift_str);
                                    } else if(c.getString("payment_mode").equals("4")){
                                        pay_mode = getResources().getString(R.string.Cooperation_str);
                                    } else if(c.getString("payment_mode").equals("5")){
                                        pay_mode = getResources().getString(R.string.penalty_str);
                                    }

                                    ProductTurnOver productTurnOver = new ProductTurnOver(date, full[1], pay_mode, c.getString("driver_share"), c.getString("id"));
                                    list.add(productTurnOver);
                                }
                            } catch (Exception e) {
                                // Any parse failure is logged. Rows added before it stay in list,
                                // and the adapter below is still set or refreshed.
                                e.printStackTrace();
                            }
                            // The adapter is set on the first response; a later page is added to
                            // the shown list, which keeps its place.
                            if (recyclerView.getAdapter() == null) {
                                adapterTurnOver = new AdapterTurnOver(getContext(), list);
                                recyclerView.setAdapter(adapterTurnOver);
                            } else
                                recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                                // A null reply only shows a toast. The loading flag is already
                                // cleared, so a later scroll can try again.
                                Toast.makeText(getActivity(), getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hides the soft keyboard using the window token of this fragment's view, which
        // onCreateView has already created.
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
