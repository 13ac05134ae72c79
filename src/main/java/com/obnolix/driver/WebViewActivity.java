/*
 * Loads the page whose address arrives in the url extra into a WebView, with JavaScript enabled.
 * The app's language is applied after the layout is set, and the Calligraphy wrapper in
 * attachBaseContext styles the activity's text.
 */
package com.obnolix.driver;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the page of the "url" extra in a WebView.
 */
public class WebViewActivity extends AppCompatActivity {

    WebView webview;

    //------- handle language change ---------------
    private static final String LOCALE_KEY = "localekey";
    private static final String FARSI_LOCALE = "fa";
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the guide layout, which must contain the webview id looked up below.
        setContentView(R.layout.guide);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        webview = (WebView) findViewById(R.id.webview);
        // ------ handle persian text - change language -----------
        ObnolixApplication app = (ObnolixApplication) getApplication();
        app.changeLanguage(this);
        // ------ handle persian text - change language ---------------

        webview.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled before loadUrl so the page's scripts run on the first load.
        webview.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
