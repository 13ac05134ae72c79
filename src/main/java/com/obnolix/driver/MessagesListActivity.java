/*
 * Shows the driver's messages in a paged list, loading the next page from the server when the user
 * scrolls to the end. getMessagesjson sends the request with the id of the last loaded message,
 * and getHttpResponse hands the returned array to MessageAdapter. The flags isLoading and
 * msgIsLast stop overlapping requests, and stop further requests after an empty page. Network
 * failures show an indefinite snackbar whose retry action sends the same request again.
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

import com.obnolix.driver.DataUtils.MessageObject;
import com.obnolix.driver.adapter.MessageAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MessagesListActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface,
        MessageAdapter.ShowMessagesEmptyViewInterface {

    TextView emptyView;
    RecyclerView recyclerView;
    MessageAdapter messageAdapter;
    RecyclerView.LayoutManager l_manager;
    /**
     * Backing list passed to the adapter; getMessagesjson reads its last item for the paging id.
     */
    private List<MessageObject> list;
    HttpHandler httpHandler;
    /**
     * True while a request is in flight; cleared in both response callbacks so scrolling can
     * trigger the next page.
     */
    Boolean isLoading = false;
    /**
     * Set once the server returns an empty array; after that, scrolling triggers no more loads.
     */
    Boolean msgIsLast = false;
    ProgressBar loadingBar;
    RelativeLayout parentContent;
    Snackbar internetSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        obnolixApplication.changeLanguage(this);

        setContentView(R.layout.message_list);

        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        emptyView = (TextView)findViewById(R.id.emptyView);
        parentContent = (RelativeLayout)findViewById(R.id.parentContent);

        httpHandler = new HttpHandler(this,this);

        recyclerView = (RecyclerView) findViewById(R.id.msgRecyclerView);
        loadingBar = (ProgressBar) findViewById(R.id.msgLoadingBar);

        l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);
        list = new ArrayList<MessageObject>();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Visible rows plus first visible position reaching the item count means the last
                // row is on screen, so 8 rows visible from position 12 with 20 items gives 20 ≥
                // 20.
                int itemCount  = l_manager.getChildCount();
                int totalItems = l_manager.getItemCount();
                int fvi =((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                if (itemCount+fvi >= totalItems && fvi >= 0 ) {
                    // The size check keeps scrolling from sending the first request, which
                    // onCreate sends.
                    if (!isLoading && !msgIsLast && list.size() > 0) {
                        getMessagesjson();
                    }
                }
            }
        });

        messageAdapter = new MessageAdapter(this, list,this);
        recyclerView.setAdapter(messageAdapter);

        // First page: the list is empty, so no last_id is sent.
        getMessagesjson();

        ObnolixApplication myApp = (ObnolixApplication)this.getApplication();
        try {
            myApp.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void getMessagesjson() {

        // A retry first dismisses the previous error snackbar.
        if (internetSnackbar != null){
            internetSnackbar.dismiss();
        }

        isLoading = true;
        loadingBar.setVisibility(View.VISIBLE);

        String username = SharedPreferencesManager.read("USERNAME", "");
        String pass = SharedPreferencesManager.read("PASSWORD", "");

        MultipartBuilder builder = new com.squareup.okhttp.MultipartBuilder().type(MultipartBuilder.FORM);

        builder.addFormDataPart("tel",username)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getmessageslist");

        // The last loaded message's id is the paging cursor; "0" means none and leaves the field
        // out.
        String lastId = "0";
        if (list.size() > 0){
            lastId = list.get(list.size() - 1).getId();
        }

        if (!lastId.equals("0")) {
            builder.addFormDataPart("last_id", "" + lastId);
        }

        RequestBody body = builder.build();

        httpHandler.sendRequest("getmessageslist", ConstantsURL.getMessagesList, body);
    }

    @Override
    public void getHttpResponse(String action, String response) {

        // The bar is hidden before parsing, so it also goes away on a bad response.
        loadingBar.setVisibility(View.INVISIBLE);

        try {

            isLoading = false;

            JSONArray jsonArray = new JSONArray(response);
            // An empty page marks the end, and the adapter is left untouched.
            if (jsonArray.length() == 0){
                msgIsLast = true;
                return;
            }

            messageAdapter.notifyData(jsonArray);

        } catch (JSONException e) {
            Toast.makeText(this,getString(R.string.server_error_responding),Toast.LENGTH_LONG).show();
            isLoading = false;
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        isLoading = false;
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    public void showRefreshSnakeBar() {

        // Indefinite, so it stays until the next request dismisses it in getMessagesjson.
        internetSnackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getMessagesjson();
                    }
                });

        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        TextView textView = (TextView)sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    @Override
    public void showMessagesEmptyView(boolean show) {
        // Called by the adapter; INVISIBLE keeps the view's space in the layout while hidden.
        emptyView.setVisibility( show ? View.VISIBLE : View.INVISIBLE);
    }
}
