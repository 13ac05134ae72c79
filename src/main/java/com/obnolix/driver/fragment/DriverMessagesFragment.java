/*
 * Shows the driver's messages in a RecyclerView, loaded page by page from the server. The first
 * page is requested when the view is created. Each later page is requested when the list is
 * scrolled to its end, and the request carries the id of the last loaded item as last_id. Each
 * response is a JSON array handed to MessageAdapter.notifyData, and the adapter was built on the
 * same list that getMessagesjson reads. An empty array marks the end of the messages. isLoading
 * prevents overlapping requests, and a failed request shows a snackbar with a retry button.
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
import com.obnolix.driver.DataUtils.MessageObject;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.MessageAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DriverMessagesFragment extends Fragment implements HttpHandler.HttpResponseInterface,MessageAdapter.ShowMessagesEmptyViewInterface{


    RecyclerView recyclerView;
    private List<MessageObject> list;
    RecyclerView.LayoutManager l_manager;
    TextView emptyView;
    MessageAdapter messageAdapter;
    HttpHandler httpHandler;
    /**
     * True from the start of a request until any callback arrives; while it is true, scrolling
     * sends no new request.
     */
    Boolean isLoading = false;
    ProgressBar loadingBar;
    Snackbar internetSnackbar;
    RelativeLayout parentContent;

    /**
     * Set when an empty page arrives and never cleared here, so scrolling stops requesting more
     * pages; the snackbar retry does not check it.
     */
    Boolean msgIsLast = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.message_list, container, false);
        emptyView = (TextView)view.findViewById(R.id.emptyView);
        parentContent = (RelativeLayout)view.findViewById(R.id.parentContent);
        httpHandler = new HttpHandler(getActivity(),this);
        recyclerView = (RecyclerView) view.findViewById(R.id.msgRecyclerView);
        loadingBar= (ProgressBar) view.findViewById(R.id.msgLoadingBar);
        l_manager =new LinearLayoutManager(getActivity());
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

                // Example: 8 items on screen, first visible index 12 and 20 items in total give 8
                // + 12 >= 20, so the end is reached.
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    //End of list
                    if (pastVisibleItems >= 0) {
                        if(!isLoading&& !msgIsLast) {
                            // An empty list means the first load is still pending or brought
                            // nothing, so scrolling does not request the first page again.
                            if(list.size()>0)
                                getMessagesjson();


                        }
                    }
                }
            }
        });
        messageAdapter = new MessageAdapter(getActivity(),list,this);
        recyclerView.setAdapter(messageAdapter);
        getMessagesjson();
        ObnolixApplication obnolixApplication = (ObnolixApplication) getActivity().getApplication();
        try {
            obnolixApplication.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
    void getMessagesjson(){
        // Removes any retry snackbar left from an earlier failure before the new attempt.
        if(internetSnackbar!=null)
            internetSnackbar.dismiss();
        isLoading = true;
        loadingBar.setVisibility(View.VISIBLE);
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        multipartBuilder
                .addFormDataPart("tel", userName)
                .addFormDataPart("password",password)
                .addFormDataPart("action","getmessageslist");
        // "0" stands for the first page, so no last_id part is sent; a last item whose id is
        // itself "0" also sends none.
        String last_id = "0";
        if(list.size()>0)
            last_id = list.get(list.size()-1).getId();
        if(!last_id.equals("0"))
            multipartBuilder.addFormDataPart("last_id",last_id+"");
        RequestBody requestBody = multipartBuilder.build();
        httpHandler.sendRequest("getmessageslist", ConstantsURL.getMessagesList,requestBody);


    }


    @Override
    public void getHttpResponse(String action, String response) {
        // The bar is hidden before parsing, so it also disappears when parsing fails.
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            isLoading = false;
            JSONArray jsonArray = new JSONArray(response);
            // An empty array means there are no older messages.
            if(jsonArray.length()==0) {
                msgIsLast = true;
            }
            else
                messageAdapter.notifyData(jsonArray);
        } catch (JSONException e) {
            // On invalid JSON, msgIsLast stays unchanged, so a later scroll can try again.
            Toast.makeText(getActivity(),getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            isLoading = false;
            e.printStackTrace();
        }

    }

    @Override
    public void getNullHttpResponse(String action) {
        // Clearing the flag lets scrolling or the retry button send a new request.
        isLoading = false;
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }
    public void showRefreshSnakeBar(){
        // Uses LENGTH_INDEFINITE, so the snackbar stays until retry is tapped or the next request
        // dismisses it.
        internetSnackbar = (Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMessagesjson();
                    }
                }));
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        // snackbar_text is the design support library's id for the snackbar message view; it is
        // recolored white here.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    @Override
    public void showMessagesEmptyView(boolean emptyStatus) {
        emptyView.setVisibility(emptyStatus ? View.VISIBLE : View.INVISIBLE);
    }
}
