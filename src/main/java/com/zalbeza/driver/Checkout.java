/*
 * Shows the driver's checkout records as a paged list that loads more as the user scrolls. The
 * first page is requested with an empty last_id, and each later page with the id of the last
 * record already held, so the server continues from there. Each request runs on a plain thread and
 * hands its reply to the UI thread, which parses it, appends to the single list and refreshes the
 * adapter. Two flags shared by the scroll listener and the reply keep one request in flight and
 * stop requests after the server returns an empty page.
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
import org.json.JSONException;
import org.json.JSONObject;

public class Checkout extends Fragment {


    View view;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    AdapterChekOut adapterChekOut;
    /**
     * Grows across pages and is the same list the adapter shows, so appending and notifying is
     * enough to update the screen.
     */
    List<ProductCeckOut> list;
    ProgressBar loadingBar;
    TextView emptyView;

    public Checkout() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.checkout, container, false);

        loadingBar = (ProgressBar) view.findViewById(R.id.loadingBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.checkout_rv);
        l_manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(l_manager);
        emptyView = (TextView) view.findViewById(R.id.emptyView);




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
                int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Loads when the last visible row reaches the end. For example, 4 visible rows
                // starting at index 6 of 10 gives 10 >= 10. firstVisible is -1 while nothing is
                // laid out, and the flags block a second request or one past the last page.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && !ponyLoading && !ponyIsLast) {
                    // With nothing held yet, only the request from onCreateView asks for the first
                    // page.
                    if (list.size() > 0) {
                        ponyLoading = true;
                        getJson(list.size() > 0 ? list.get(list.size() - 1).get_id() : "");
                    }
                }
            }

        });

        list = new ArrayList<ProductCeckOut>();
        getJson("");

        return view;
    }

    /**
     * ponyLoading is set by the scroll listener before a request and cleared when its reply
     * arrives. ponyIsLast becomes true after an empty page and is never set back to false in this
     * class.
     */
    Boolean ponyLoading = false;
    Boolean ponyIsLast = false;

    /**
     * Fetches the page after lastId, or the first page when lastId is empty, sending the stored
     * phone and password as form fields to the driver endpoint.
     */
    private void getJson(final String lastId) {
        loadingBar.setVisibility(View.VISIBLE);
        // Taken here, while attached: the reply may come after the user has left the screen.
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            String jsonStr;

            @Override
            public void run() {

                SharedPreferences userPref = activity.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                final String userName = userPref.getString("USERNAME", null);
                String password = userPref.getString("PASSWORD", null);

                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getpony")
                        .addFormDataPart("last_id", lastId)
                        .build();
                HttpHandler sh = new HttpHandler();
                // Blocks this worker thread until the request ends; a null result is handled below
                // as a server failure.
                jsonStr = sh.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        // The spinner and flag are reset before the isAdded check so they never
                        // stay stuck, even when the rest of the reply is dropped.
                        ponyLoading = false;
                        if (!isAdded())
                            return;
                        if (jsonStr != null) {
                            try {
                                JSONArray jsonArray = new JSONArray(jsonStr);

                                // An empty page marks the end. On the first page it also shows the
                                // empty message; any later page, or any non-empty page, hides it.
                                if (jsonArray.length() == 0) {
                                    ponyIsLast = true;
                                }
                                if (jsonArray.length() == 0 && lastId.equals("")) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject c = jsonArray.getJSONObject(i);

                                    // updated_at is read as a date, a space and a time, with the
                                    // date in year-month-day order; only the date part is
                                    // converted to the Persian calendar.
                                    String[] gregorian_date = c.getString("updated_at").split(" ")[0].split("-");

                                    ChangeDate changeDate = new ChangeDate();
                                    changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]), Integer.valueOf(gregorian_date[1]), Integer.valueOf(gregorian_date[2]));
                                    String persian_date = changeDate.toString();

                                    // The id goes last in each row so the next page request can
                                    // use it, and the amount gets the toman string appended after
                                    // a space.
                                    ProductCeckOut productCeckOut = new ProductCeckOut(
                                            persian_date,
                                            c.getString("tracking_code"),
                                            c.getString("amount") + " " + getString(R.string.toman),
                                            c.getString("id")
                                    );
                                    list.add(productCeckOut);
                                }


                            } catch (JSONException e) {

                                // On a parse error, records read before it stay in the list and
                                // the adapter below is still refreshed.
                                e.printStackTrace();

                            }
                            // A later page is added to the shown list, which keeps its place.
                            if (recyclerView.getAdapter() == null) {
                                adapterChekOut = new AdapterChekOut(getContext(), list);
                                recyclerView.setAdapter(adapterChekOut);
                            } else
                                recyclerView.getAdapter().notifyDataSetChanged();
                        } else {
                            // A null reply only shows an error toast; the list and adapter are
                            // left as they were.
                            Toast.makeText(getActivity(), getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any soft keyboard over this window once the fragment's view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
