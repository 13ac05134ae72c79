/*
 * Shows offers fetched from the driver server in a list. onCreateView builds the view and a
 * main-thread handler, then calls getOfferList, which sends the stored phone number and password
 * with the action get_party_contract from a background thread. The worker parses the JSON array
 * into ProductOff entries in the shared list and signals 1 on success, or -1 on a null reply or
 * bad JSON. The handler hides the progress bar, then either shows an error toast or attaches an
 * AdapterOff over the filled list.
 */
package com.zalbeza.driver.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.zalbeza.driver.AdapterOff;
import com.zalbeza.driver.ConstantUrl;
import com.zalbeza.driver.HttpHandler;
import com.zalbeza.driver.ProductOff;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {
    RecyclerView rcList;
    /**
     * Filled by the worker thread and handed to AdapterOff only after message 1 arrives;
     * onCreateView recreates it empty each time.
     */
    List<ProductOff> list;
    Handler handler;
    ProgressBar loginProgressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offers_fragment, container, false);
        rcList = (RecyclerView) view.findViewById(R.id.rcList);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.loginProgressBar);
        list = new ArrayList<>();
        LinearLayoutManager l_manager = new LinearLayoutManager(getActivity());
        rcList.setLayoutManager(l_manager);

        // Built in onCreateView on the main thread, so the handler uses that thread's looper and
        // its callback may touch views.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Hidden before the isAdded check, so the spinner stops on both outcomes.
                loginProgressBar.setVisibility(View.GONE);
                // A reply that arrives after the user left the screen has nothing to show on.
                if (!isAdded())
                    return true;
                switch (msg.what) {
                    case -1:
                        Toast.makeText(getActivity(), getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        // A new adapter is built on each success. With an empty JSON array the
                        // loop adds nothing and an empty list is shown.
                        AdapterOff dataAdapter = new AdapterOff(getActivity(), list);
                        rcList.setAdapter(dataAdapter);
                        break;
                }
                return true;
            }
        });

        getOfferList();
        return view;
    }

    /**
     * Needs loginProgressBar and handler from onCreateView. The list is not cleared here, so a
     * repeated call appends rows to the earlier ones.
     */
    public void getOfferList() {
        loginProgressBar.setVisibility(View.VISIBLE);
        // Taken here, while attached: the request may still run after the user has left.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = activity.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", null);
                String password = userPref.getString("PASSWORD", null);

                RequestBody requestBody = new com.squareup.okhttp.MultipartBuilder()
                        .type(com.squareup.okhttp.MultipartBuilder.FORM)
                        .
                                addFormDataPart("tel", userName).
                                addFormDataPart("password", password).
                                addFormDataPart("action", "get_party_contract").
                                build();

                HttpHandler sh = new HttpHandler();
                // A null reply is treated as a failed request and reported as -1.
                String jsonStr = sh.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                if (jsonStr != null) {
                    try {

                        JSONArray jsonArray = new JSONArray(jsonStr);
                        ProductOff productOff;
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject c = jsonArray.getJSONObject(i);
                            // Every element must carry all seven keys, because getString throws on
                            // a missing one. For example, if the third of three objects lacks
                            // logo, two offers are already in the list when the catch sends -1,
                            // and no adapter is set.
                            productOff = new ProductOff(c.getString("id"), c.getString("active"), c.getString("title"), c.getString("tel"),
                                    c.getString("comment"), c.getString("prize"), c.getString("logo"));
                            list.add(productOff);
                        }
                        handler.sendEmptyMessage(1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(-1);
                    }


                } else {
                    handler.sendEmptyMessage(-1);
                }

            }
        }).start();
    }
}
