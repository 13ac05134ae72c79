/*
 * Loads the reward log list in a single request and rebuilds the list adapter from each reply,
 * with no paging. onCreateView sets up the views and sends the first request. setUserVisibleHint
 * sends the request again each time the tab becomes visible after the view exists. A reply is
 * first checked to be a JSON array, and then the raw string is given to a new
 * RecieveMessageAdapter. A missing reply shows a Retry snackbar that repeats the same request.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.DataUtils.SnackbarManager;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.RecieveMessageAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

public class RecieveFragment extends Fragment implements HttpHandler.HttpResponseInterface, RecieveMessageAdapter.ShowReceiveEmptyViewInterface {


    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    RecieveMessageAdapter recieveMessageAdapter;
    HttpHandler httpHandler;
    private View view;
    TextView emptyView;
    ProgressBar loadingBar;
    Snackbar internetSnackbar;
    RelativeLayout parentContent;
    /**
     * Holds the current retry snackbar manager; showRefreshSnakeBar sets it and tapping Retry
     * clears it.
     */
    private SnackbarManager snackbarManager;

    public RecieveFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.recieve_message_list, container, false);

        parentContent= (RelativeLayout) view.findViewById(R.id.receiveParent);
        // Replies to getMessages come back to getHttpResponse or getNullHttpResponse on this
        // fragment.
        httpHandler = new HttpHandler(getActivity(), this);
        emptyView = (TextView) view.findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) view.findViewById(R.id.mrecyclerView);
        //set progress
        loadingBar= (ProgressBar) view.findViewById(R.id.mloadingBar);
        l_manager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        // loadingBar and the layout manager are set up before this call, because getMessages shows
        // the bar and the reply handler attaches an adapter to the recycler view.
        getMessages();

        ObnolixApplication obnolixApplication=(ObnolixApplication) getActivity().getApplication();
        try {
            // Applies application-wide changes to the inflated layout; a JSONException here is
            // only printed and the view is still returned.
            obnolixApplication.changeView(getActivity(),view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Posts tel, password and action=getRewardsList tagged "reward_logs". There is no loading
     * flag, so several visibility changes in a row can each send a request.
     */
    void getMessages(){
        loadingBar.setVisibility(View.VISIBLE);

        String username = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getRewardsList");
        RequestBody formBody = multipartBuilder.build();
        httpHandler.sendRequest("reward_logs", ConstantsURL.getRewardsList, formBody);
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            //check that the response is a JSON array
            JSONArray array = new JSONArray(response);
            // Every successful reply replaces the adapter, so the list always shows exactly the
            // latest response instead of adding to it.
            recieveMessageAdapter = new RecieveMessageAdapter(getActivity(), response, this);
            recyclerView.setAdapter(recieveMessageAdapter);

        } catch (JSONException e) {
            // A reply that is not a JSON array leaves the previous adapter, if any, in place and
            // only shows an error toast.
            Toast.makeText(getActivity(),getActivity().getString(R.string.server_error_responding),Toast.LENGTH_SHORT).show();
            loadingBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
       showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes tab visibility changes on to the current snackbar manager, if one exists.
        if(snackbarManager!=null){
            snackbarManager.onSetUserVisibleHint(isVisibleToUser);
        }
        if (isVisibleToUser && getView() != null) {
            getMessages(); //reload whenever the tab becomes visible; before onCreateView, onCreateView loads
        }
    }

    public void showRefreshSnakeBar(){
        // getString and the snackbar both need the fragment attached to an activity, so nothing is
        // shown otherwise.
        if(isAdded()){//only when attached to an activity
            snackbarManager=new SnackbarManager(new SnackbarManager.Create() {
                @Override
                public Snackbar create() {

                    Snackbar snackbar =   Snackbar
                            .make(parentContent,getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the manager first means later tab changes no longer reach
                            // this finished snackbar; the same request is then sent again.
                            snackbarManager=null;
                            getMessages();
                        }
                    });
                    snackbar.setActionTextColor(Color.YELLOW);
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    return snackbar;
                }
            });
            snackbarManager.show(RecieveFragment.this);
        }
    }

    @Override
    public void showReceiveEmptyView(boolean show){
        // Called by the adapter to toggle the empty-list message; INVISIBLE keeps the view's space
        // in the layout.
        emptyView.setVisibility(show==true?View.VISIBLE:View.INVISIBLE);
    }

}
