/*
 * Shows the reply to the server action reward_logs in a list. onCreateView prepares the view and a
 * main-thread handler, then calls getMessagesList, which sends the stored phone number and
 * password from a background thread. The reply string is kept in jsonStr, and on message 1 the
 * handler passes it unchanged to AdapterReceiveOffMessages. A null reply sends -1 and shows a
 * connection toast.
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
import com.zalbeza.driver.ConstantUrl;
import com.zalbeza.driver.HttpHandler;
import com.zalbeza.driver.ProductOff;
import com.zalbeza.driver.adapters.AdapterReceiveOffMessages;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

public class ReceivedListFragment extends Fragment {
    AdapterReceiveOffMessages adapterReceiveOffMessages;
    RecyclerView rcList;
    /**
     * Written by the worker thread and read in the handler callback. The read always comes after
     * the write, because sendEmptyMessage is called only after the assignment.
     */
    String jsonStr;
    List<ProductOff> list;
    Handler handler;
    ProgressBar loginProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.receive_offers_fragment, container, false);
        rcList = (RecyclerView) view.findViewById(R.id.rcList);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.loginProgressBar);
        list = new ArrayList<>();
        LinearLayoutManager l_manager = new LinearLayoutManager(getActivity());
        rcList.setLayoutManager(l_manager);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs before the isAdded check, so the spinner is cleared on every reply.
                loginProgressBar.setVisibility(View.GONE);
                // A reply that arrives after the user left the screen has nothing to show on.
                if (!isAdded())
                    return true;
                switch (msg.what) {
                    case -1:
                        Toast.makeText(getActivity(), getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        // Nothing is parsed in this fragment, so any non-null reply reaches this
                        // branch whatever its content.
                        adapterReceiveOffMessages = new AdapterReceiveOffMessages(getActivity(), jsonStr);
                        rcList.setAdapter(adapterReceiveOffMessages);
                        break;
                }
                return true;
            }
        });

        getMessagesList();
        return view;
    }

    /**
     * Needs loginProgressBar and handler from onCreateView. Each call starts a new thread and
     * replaces jsonStr with the latest reply.
     */
    public void getMessagesList() {
        loginProgressBar.setVisibility(View.VISIBLE);
        // Taken here, while attached: the request may still run after the user has left.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = activity.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", null);
                // Missing keys give null, and that null is passed on to addFormDataPart.
                String password = userPref.getString("PASSWORD", null);

                RequestBody requestBody = new com.squareup.okhttp.MultipartBuilder()
                        .type(com.squareup.okhttp.MultipartBuilder.FORM)
                        .
                                addFormDataPart("tel", userName).
                                addFormDataPart("password", password).
                                addFormDataPart("action", "reward_logs").
                                build();

                HttpHandler sh = new HttpHandler();
                // The form is posted to ConstantUrl.DriverUrl, and only a null result counts as
                // failure.
                jsonStr = sh.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
                if (jsonStr != null) {
                    // The raw response is parsed by the adapter
                    handler.sendEmptyMessage(1);

                } else {
                    // -1 shows the check_internet message here, not the server error used for
                    // offers.
                    handler.sendEmptyMessage(-1);
                }

            }
        }).start();
    }
}
