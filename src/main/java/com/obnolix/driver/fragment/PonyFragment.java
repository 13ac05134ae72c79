/*
 * Shows a paged list of pony records fetched from the server through form posts that carry the
 * stored phone number and password. onCreateView builds the views, hands the empty list to
 * PonyAdapter and requests the first page. The scroll listener requests each later page when the
 * last row comes into view. Replies arrive in getHttpResponse, which passes the JSON array to the
 * adapter, or in getNullHttpResponse, which offers a Retry snackbar. The isLoading and isLastItem
 * flags are shared by all of these, so only one page is in flight at a time and paging stops after
 * an empty page.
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
import com.obnolix.driver.DataUtils.PonyObject;
import com.obnolix.driver.DataUtils.SnackbarManager;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.PonyAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PonyFragment extends Fragment implements HttpHandler.HttpResponseInterface, PonyAdapter.ShowPonyEmptyViewInterface {

    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    PonyAdapter ponyAdapter;
    /**
     * Shared with the adapter. Its size gates scroll paging and its last element supplies last_id,
     * so paging only moves forward as this list grows.
     */
    private List<PonyObject> list;
    HttpHandler httpHandler;
    private View view;
    RelativeLayout parentContent;
    ProgressBar loadingBar;
    TextView emptyView;
    private SnackbarManager snackbarManager;
    /**
     * Set before each request and cleared on every reply path, so the scroll listener cannot start
     * a second request while one is pending.
     */
    Boolean isLoading=false;
    /**
     * Becomes true once the server returns an empty array and is never reset, which ends all
     * further page requests for this instance.
     */
    Boolean isLastItem=false;

    public PonyFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.pony_fragment, container, false);
        httpHandler = new HttpHandler(getActivity(), this);

        emptyView = (TextView) view.findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        parentContent= (RelativeLayout) view.findViewById(R.id.ponyLayout);
        loadingBar= (ProgressBar) view.findViewById(R.id.loadingBar);

        l_manager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        list = new ArrayList<>();

        //implement scrollLestener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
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
                // Fires when the last adapter position is on screen: with 5 children shown from
                // position 15 out of 20 items, 15 + 5 = 20 >= 20. A first position of -1, meaning
                // nothing is laid out, is excluded.
                if ((visibleItemCount+firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0){
                    // list.size()>0 stops scrolling from loading before the first page has filled
                    // the list; that page comes from the call in onCreateView.
                    if(!isLoading && !isLastItem && list.size()>0){
                        getPonyList();
                    }
                }
            }
        });


        // The adapter and loadingBar must exist before getPonyList runs, because both it and the
        // reply handler use them.
        ponyAdapter = new PonyAdapter(getActivity(), list,PonyFragment.this);
        recyclerView.setAdapter(ponyAdapter);

        getPonyList();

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
     * Posts tel, password and action=getpony tagged "getpony", adding last_id only when the list's
     * last item has a positive id. Credentials missing from preferences are sent as empty strings.
     */
    void getPonyList(){
        isLoading=true;
        loadingBar.setVisibility(View.VISIBLE);
        String username = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder.addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "getpony");

        //Last item
        int lastId=0;
        if (list.size()>0){
            // Example: if the last item has id 57, the form gets last_id "57". On the first call
            // the list is empty, lastId stays 0 and no last_id is sent.
            lastId=list.get(list.size()-1).getId();
        }
        if (lastId>0)
            multipartBuilder.addFormDataPart("last_id",lastId+"");

        RequestBody formBody = multipartBuilder.build();
        httpHandler.sendRequest("getpony", ConstantsURL.getPonyList, formBody);

    }

    @Override
    public void getHttpResponse(String tag, String response) {
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            isLoading=false;
            // A reply that is not a JSON array lands in the catch, which shows a server error
            // toast and leaves isLastItem unchanged, so the next scroll to the end asks for the
            // same page again.
            JSONArray array = new JSONArray(response);
            ponyAdapter.notifyPonyList(array);

            if(array.length()==0)
                isLastItem=true;

        } catch (JSONException e) {
            Toast.makeText(getActivity(), getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            isLoading=false;
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
        isLoading=false;
        loadingBar.setVisibility(View.INVISIBLE);
       showRefreshSnakeBar();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(snackbarManager!=null){
            snackbarManager.onSetUserVisibleHint(isVisibleToUser);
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
                            // Dropping the manager first stops later visibility changes from
                            // reaching a snackbar that has already been handled; the page is then
                            // requested again.
                            snackbarManager=null;
                            getPonyList();
                        }
                    });
                    snackbar.setActionTextColor(Color.YELLOW);
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    return snackbar;
                }
            });
            snackbarManager.show(PonyFragment.this);
        }
    }

    @Override
    public void showPonyEmptyView(boolean show){
        // Called by the adapter to toggle the empty-list message; INVISIBLE keeps the view's space
        // in the layout.
        emptyView.setVisibility(show==true?View.VISIBLE:View.INVISIBLE);
    }

}
