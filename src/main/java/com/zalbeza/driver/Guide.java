package com.zalbeza.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.obnolix.driver.R;

import java.util.Locale;

/**
 * Shows the driver guide web page in a WebView.
 */
public class Guide extends AppCompatActivity {

    WebView webview;

    //------- handle language change ---------------
    private static final String LOCALE_KEY = "localekey";
    private static final String FARSI_LOCALE = "fa";
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        webview = (WebView) findViewById(R.id.webview);
        // ------ handle persian text - change language -----------
        Font app = (Font) getApplication();
        app.changeLanguage(this);
        // ------ handle persian text - change language ---------------

        webview.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled before loadUrl so the page's scripts run on the first load.
        webview.loadUrl("https://driver-guide.example/driver.html");
    }
}
