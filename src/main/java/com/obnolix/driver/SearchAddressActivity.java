/*
 * Runs a place search as the driver types and returns the chosen place's coordinates. Each text
 * change sends a GET request through HttpHandler, with the typed text as the request's action. The
 * reply comes back in getHttpResponse, SearchAdapter fills the list, and SearchAdapter calls
 * getSelectedAddress when a row is tapped. The current search box text is the state that decides
 * whether a reply is still wanted.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.SearchAddressObject;
import com.obnolix.driver.adapter.SearchAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Searches places near the "mapCenter" extra ("lat,lng") as the driver types. Tapping a result
 * returns RESULT_OK with its "lat,lng" under "latLng".
 */
public class SearchAddressActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface,
        SearchAdapter.AddressSelectedInterface {

    HttpHandler httpHandler;
    SearchAdapter searchAdapter;
    EditText searchEt;
    /**
     * Appended unchanged as the location parameter of every search. If the extra is missing,
     * string concatenation appends the text null.
     */
    String mapCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.search_address);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        mapCenter = getIntent().getStringExtra("mapCenter");
        httpHandler = new HttpHandler(this, this);
        searchAdapter = new SearchAdapter(this, this);
        RecyclerView searchRV = (RecyclerView) findViewById(R.id.searchRV);
        searchRV.setLayoutManager(new LinearLayoutManager(this));
        searchRV.setAdapter(searchAdapter);

        searchEt = (EditText) findViewById(R.id.searchEt);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Blank or whitespace-only input clears the list and sends no request, so an empty
                // query never shows results.
                if (text.equals("")) {
                    searchAdapter.removeList();
                    return;
                }
                try {
                    // The typed text is the request's tag, so a late reply to older text is dropped.
                    httpHandler.sendGetRequest(text, ConstantsURL.dingGoogleMapSearchURL + "?query="
                            + URLEncoder.encode(text, "UTF-8") + "&location=" + mapCenter);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void getHttpResponse(String action, String result) {
        // Example: typing "caf" and then "cafe" sends two requests. If the "caf" reply arrives
        // last, it no longer equals the trimmed box text and is ignored, so the list keeps the
        // "cafe" results.
        if (action.equals(searchEt.getText().toString().trim()))
            searchAdapter.updateList(result);
    }

    @Override
    public void getNullHttpResponse(String action) {
        // Every failed request shows this toast, including one for text the driver has since
        // replaced.
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    @Override
    public void getSelectedAddress(SearchAddressObject address) {
        Intent intent = new Intent();
        // The value from address.getLatLng() is passed back unchanged for the caller to read.
        intent.putExtra("latLng", address.getLatLng());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
