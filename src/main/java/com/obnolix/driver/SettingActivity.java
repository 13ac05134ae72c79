/*
 * Lets the driver change the app language and the map type, and keeps the stored map index in step
 * with the server. onCreate shows the stored index at once, then asks the server for its value
 * with getsettings. Tapping a map type posts setsettings. getHttpResponse handles both replies by
 * their action, saves the index and redraws the radio buttons through showMapIndex.
 * requestedMapIndex carries the tapped value from the request to its reply, and choosing a
 * language recreates the activity.
 */
package com.obnolix.driver;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.custom.SelectLangDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The driver's settings: the language (SelectLangDialog) and the map type. The map type is the
 * server's map_index (login sends it again each time), so a choice is stored only once
 * settings/set accepts it.
 */
public class SettingActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface, SelectLangDialog.SelectLangInterface {

    HttpHandler httpHandler;
    TextView langTxt;
    RadioGroup mapTypeRg;
    ProgressBar loadingBar;
    /**
     * Set on each tap and read when the setsettings reply succeeds. A second tap before the first
     * reply arrives overwrites it, so the value saved is the latest tap.
     */
    int requestedMapIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.setting_activity);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        httpHandler = new HttpHandler(this, this);
        langTxt = (TextView) findViewById(R.id.langTxt);
        mapTypeRg = (RadioGroup) findViewById(R.id.mapTypeRg);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);

        langTxt.setText(((ObnolixApplication) getApplication()).getSelectedLangName());
        // The stored index is shown first so the buttons are already set while the server answers.
        showMapIndex();
        getSettings();

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 2 is the tile map the map screens draw; any other index is the default map.
     */
    void showMapIndex() {
        mapTypeRg.check(SharedPreferencesManager.readActiveMapIndex() == 2 ? R.id.tileMapRb : R.id.defaultMapRb);
    }

    void getSettings() {
        loadingBar.setVisibility(View.VISIBLE);
        // Both requests send the tel and password kept in preferences, or empty strings when none
        // are stored.
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", SharedPreferencesManager.read("USERNAME", ""))
                .addFormDataPart("password", SharedPreferencesManager.read("PASSWORD", ""))
                .addFormDataPart("action", "getsettings")
                .build();
        httpHandler.sendRequest("getsettings", ConstantsURL.getSettings, body);
    }

    /**
     * onClick of both map type radio buttons.
     */
    public void mapTypeClicked(View v) {
        // Every button other than the tile map one sends 0.
        requestedMapIndex = v.getId() == R.id.tileMapRb ? 2 : 0;
        loadingBar.setVisibility(View.VISIBLE);
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("tel", SharedPreferencesManager.read("USERNAME", ""))
                .addFormDataPart("password", SharedPreferencesManager.read("PASSWORD", ""))
                .addFormDataPart("action", "setsettings")
                .addFormDataPart("map_index", String.valueOf(requestedMapIndex))
                .build();
        httpHandler.sendRequest("setsettings", ConstantsURL.setSettings, body);
    }

    public void selectLang(View v) {
        SelectLangDialog selectLangDialog = new SelectLangDialog(this, this);
        selectLangDialog.show();
    }

    @Override
    public void langSelected(String lang) {
        // The dialog has applied the language; the screen is built again to show it.
        recreate();
    }

    @Override
    public void getHttpResponse(String action, String result) {
        // The bar is hidden on the first reply of either kind, even if another request is still
        // outstanding.
        loadingBar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (action.equals("getsettings")) {
                // The getsettings reply is saved without a status check. A reply lacking map_index
                // throws JSONException, which ends in the server-error toast and leaves the stored
                // index unchanged.
                SharedPreferencesManager.writeActiveMapIndex(jsonObject.getInt("map_index"));
            } else if (jsonObject.getString("status").equals("ok")) {
                SharedPreferencesManager.writeActiveMapIndex(requestedMapIndex);
            } else {
                // A refused change shows the server's msg text and keeps the previous index.
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
        }
        // A refused or failed change puts the radio buttons back to the stored index.
        showMapIndex();
    }

    @Override
    public void getNullHttpResponse(String action) {
        loadingBar.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
        // A request with no reply also resets the buttons to the stored index, which undoes the
        // driver's tap on screen.
        showMapIndex();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
