/*
 * Loads the driver's offer list from the server and shows it in a RecyclerView, first opening a
 * guide dialog. getOffers posts the stored username and password as a multipart form, and
 * getHttpResponse turns the JSON array into OfferObject items and sets a new OfferAdapter, which
 * reports an empty list back through showOfferEmptyView. When no response arrives, an indefinite
 * snackbar with a retry action calls getOffers again. SnackbarManager receives the fragment's
 * visibility changes through setUserVisibleHint.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.DataUtils.OfferObject;
import com.obnolix.driver.DataUtils.SnackbarManager;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.OfferAdapter;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferFragment extends Fragment implements HttpHandler.HttpResponseInterface,
        OfferAdapter.ShowOfferEmptyViewInterface {

    private View view;
    HttpHandler httpHandler;
    ProgressBar loadingBar;
    /**
     * Created once in onCreateView and appended to by each successful response; nothing shown here
     * clears it.
     */
    private List<OfferObject> list;
    TextView emptyView;
    OfferAdapter offerAdapter;
    RecyclerView.LayoutManager l_manager;
    RecyclerView recyclerView;
    LinearLayout parentContent;
    /**
     * Set only while a retry snackbar is pending; cleared when its retry action runs.
     */
    private SnackbarManager snackbarManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Joins the five guide strings with line breaks into one cancelable information dialog.
     */
    void showGuidePopup() {
        CustomInformationDialog dialog =
                new CustomInformationDialog(getActivity(), getString(R.string.reward_guid_str) + "\n" +
                        getString(R.string.reward_guid_str1) + "\n" + getString(R.string.reward_guid_str2) + "\n" +
                        getString(R.string.reward_guid_str3) + "\n" + getString(R.string.reward_guid_str4));
        dialog.setCancelable(true);
        dialog.changeTitleGravity();

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.reward_list, container, false);

        parentContent = (LinearLayout) view.findViewById(R.id.rewardParent);
        httpHandler = new HttpHandler(getActivity(), this);
        emptyView = (TextView) view.findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) view.findViewById(R.id.offerrecyclerView);
        loadingBar = (ProgressBar) view.findViewById(R.id.offerloadingBar);
        l_manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(l_manager);
        list = new ArrayList<>();

        showGuidePopup();
        getOffers();

        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    void getOffers() {
        loadingBar.setVisibility(View.VISIBLE);

        // Both credentials default to "" when they have not been saved.
        String username = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");

        RequestBody formBody =
                new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", username)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getPartyContracts")
                        .build();
        // The tag is not checked in getHttpResponse, so every reply is treated as the offer list.
        httpHandler.sendRequest("get_party_contract", ConstantsURL.getPartyContract, formBody);
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        // The loading bar is hidden before parsing, so it also disappears when the JSON is bad.
        loadingBar.setVisibility(View.INVISIBLE);
        try {
            JSONArray responseArray = new JSONArray(response);
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject obj = responseArray.getJSONObject(i);
                OfferObject offerObject;

                offerObject =
                        new OfferObject(obj.getString("id"),
                                obj.getString("active"),
                                obj.getString("title"),
                                obj.getString("comment"),
                                obj.getString("prize"),
                                obj.getString("logo"),
                                obj.has("prizeExtra") ? obj.getString("prizeExtra") : getActivity().getString(R.string.toman_str),
                                obj.getString("url"));

                list.add(offerObject);
            }

            // A new adapter is built over the shared list after each reply.
            offerAdapter = new OfferAdapter(getActivity(), list, this);
            recyclerView.setAdapter(offerAdapter);

        } catch (JSONException e) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
            loadingBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
        // No response at all: the retry snackbar is offered and the loading bar is hidden.
        showRefreshSnakeBar();
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Visibility changes are forwarded only while a snackbar manager exists.
        if (snackbarManager != null)
            snackbarManager.onSetUserVisibleHint(visible);
    }

    public void showRefreshSnakeBar() {
        // A detached fragment cannot resolve strings or views, so no snackbar is created.
        if (!isAdded())
            return;

        snackbarManager = new SnackbarManager(new SnackbarManager.Create() {
            @Override
            public Snackbar create() {
                Snackbar snackbar = Snackbar
                        .make(parentContent, getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);

                snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reference is cleared before retrying, so a further failure builds a
                        // fresh manager and visibility changes are no longer forwarded to the old
                        // one.
                        snackbarManager = null;
                        getOffers();
                    }
                });

                snackbar.setActionTextColor(Color.YELLOW);
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                return snackbar;
            }
        });
        snackbarManager.show(this);
    }

    @Override
    public void showOfferEmptyView(boolean flag) {
        // INVISIBLE rather than GONE keeps the empty view's layout space reserved.
        emptyView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }
}
