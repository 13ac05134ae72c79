/*
 * Shows the driver's referred users in a paged list fetched from the server, with a total-count
 * heading and a share action. onCreate sets up the RecyclerView and loads the first page.
 * Scrolling near the end calls getRefs again, which sends the id of the last loaded row so the
 * server returns the next page. getHttpResponse appends each page to the shared list and marks the
 * end when a page comes back empty, while isLoading stops a second request from starting before
 * the pending one answers. A failed request shows an indefinite snackbar whose retry action calls
 * getRefs again.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.InviteObject;
import com.obnolix.driver.adapter.InviteAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InvitePeopleActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, InviteAdapter.ShowInvitePeopleEmptyViewInterface{

    TextView emptyView;
    LinearLayout parentContent;
    HttpHandler httpHandler;


    InviteAdapter inviteAdapter;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager l_manager;
    TextView shareTxt;
    TextView moarefsCount;
    private List<InviteObject> list;

    /**
     * Set by getRefs and cleared by either response callback; the scroll listener sends nothing
     * while it is true.
     */
    Boolean isLoading= false;
    /**
     * Becomes true once a page returns no rows and is never reset, so scrolling stops requesting
     * more.
     */
    Boolean isLastItem = false;
    ProgressBar loadingBar;
    Snackbar internetSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(this);
        setContentView(R.layout.invite_people);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        moarefsCount = (TextView)findViewById(R.id.moarefsCount);
        emptyView = (TextView)findViewById(R.id.emptyView);

        parentContent = (LinearLayout)findViewById(R.id.parentContent);
        httpHandler = new HttpHandler(this, this);
        recyclerView =(RecyclerView)findViewById(R.id.recyclerView);
        loadingBar =(ProgressBar)findViewById(R.id.loadingBar);
        l_manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(l_manager);
        shareTxt =(TextView)findViewById(R.id.shareTxt);

        list = new ArrayList<>();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads more once the last row is on screen: with 5 rows visible starting at
                // position 15 of 20, 15+5 >= 20 triggers getRefs. The list.size() check leaves the
                // first page to onCreate, and firstVisibleItemPosition is -1 while no row is laid
                // out.
                int visibleItemCount = l_manager.getChildCount();
                int totalItemCount = l_manager.getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if((visibleItemCount+firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0 && !isLoading && !isLastItem && list.size() > 0 ){
                    getRefs();
                }
            }
        });
        // The adapter holds the same list instance that getRefs reads and the response appends to,
        // and it calls showInvitePeopleEmptyView through the third argument.
        inviteAdapter = new InviteAdapter(this,list,this);
        recyclerView.setAdapter(inviteAdapter);
        // Placeholder text until the first response supplies the count.
        moarefsCount.setText(getString(R.string.moarefs_count_str) + " ...");
        getRefs();
        ObnolixApplication obnolixAp = (ObnolixApplication)getApplication();
        try {
            obnolixAp.changeView(this,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        obnolixAp.showIntro(shareTxt,"shareTxt",getString(R.string.pin_invite_intro_str),"",this);

    }

    void getRefs(){
        isLoading = true;

        // A new attempt removes the retry prompt left by an earlier failure.
        if(internetSnackbar!=null)
            internetSnackbar.dismiss();

        loadingBar.setVisibility(View.VISIBLE);
        String username = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        builder.addFormDataPart("tel",username)
                .addFormDataPart("password",password)
                .addFormDataPart("action","getSubUsers");
        // The first request sends no last_id and later ones send the id of the last loaded row, so
        // a last row whose id is "0" is treated like an empty list and the first page is requested
        // again.
        String id = "0";
        if(list.size() > 0)
            id = list.get(list.size() - 1).getId();
        if(!id.equals("0"))
            builder.addFormDataPart("last_id",id);

        RequestBody requestBody = builder.build();
        httpHandler.sendRequest("refinfo",ConstantsURL.getRefInfo,requestBody);
    }

    @Override
    public void getHttpResponse(String where, String message) {
        // The where tag is not checked; every response is read as a page of referral rows.
        isLoading = false;
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            // The count comes from the cnt field of the first row only, so an empty page leaves
            // the heading unchanged.
            JSONArray jsonArray = new JSONArray(message);
            for(int i = 0 ; i< jsonArray.length() ; i++){
                JSONObject jsonobject = jsonArray.getJSONObject(i);
                if(i== 0){
                    moarefsCount.setText(getString(R.string.moarefs_count_str) + " " + jsonobject.getInt("cnt"));

                }
                InviteObject inviteObject = new InviteObject(this,jsonobject.getString("all_commission"),jsonobject.getString("price_last_transit"),jsonobject.getString("date_last_transit"),jsonobject.getString("name"),jsonobject.getInt("passenger_is"),jsonobject.getString("id"));
                list.add(inviteObject);
            }
            inviteAdapter.refreshList(list);

            // An empty array marks the end of the list.
            if(jsonArray.length()==0)
                isLastItem = true;

        } catch (JSONException e) {
            // A malformed reply, or a row missing any field read above, lands here; isLoading is
            // already false, so the next scroll tries again.
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    @Override
    public void getNullHttpResponse(String where) {
        isLoading = false;
        // No response came back; the retry prompt requests the same page again, because the list
        // still ends at the same last id.
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy's font settings apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showRefreshSnakeBar(){
        // LENGTH_INDEFINITE keeps the prompt on screen until retry is tapped or getRefs dismisses
        // it.
        internetSnackbar = Snackbar.make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getRefs();
                    }
                });

        internetSnackbar.setActionTextColor(Color.YELLOW);
        View sbView = internetSnackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        internetSnackbar.show();
    }

    public void shareClicked(View view) {

        Intent intent = new Intent(InvitePeopleActivity.this, ShareCodeActivity.class);
        // Passes the static hash of Driver.DriverInfo to the share screen under the "code" extra.
        intent.putExtra("code", Driver.DriverInfo.hash);
        startActivity(intent);
    }

    @Override
    public void showInvitePeopleEmptyView(boolean show) {
        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
