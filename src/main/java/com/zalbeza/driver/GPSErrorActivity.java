/*
 * Shows a blocking GPS error dialog that stays open until location is turned on or a close_popup
 * broadcast arrives. onCreate registers GPSReceiver for that action and sizes the dialog to the
 * screen width less 40dp. It also wires the retry button, which closes the screen when location
 * mode is not off and otherwise opens the location settings. Back presses and touches outside the
 * dialog do not close it, and onDestroy unregisters the receiver only if register ran.
 */
package com.zalbeza.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.R;

public class GPSErrorActivity extends AppCompatActivity {

    GPSReceiver gPSReceiver;
    IntentFilter filter;
    boolean registered = false;

    /**
     * Uses the system display metrics: at densityDpi 480 the factor is 3, so 40dp becomes 120 px,
     * rounded to the nearest integer.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Must run after filter is created, as onCreate does; registered records that onDestroy needs
     * to call unregisterReceiver.
     */
    public void register() {
        registered = true;
        filter.addAction("close_popup");
        registerReceiver(gPSReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered)
            unregisterReceiver(gPSReceiver);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_dialog);
        gPSReceiver = new GPSReceiver();
        filter = new IntentFilter() ;
        register();

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;


        LinearLayout layout = (LinearLayout) findViewById(R.id.parentLinear);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = width - convertDpToPixel(40);
        layout.setLayoutParams(params);

        setFinishOnTouchOutside(false);

        TextView errorTxt = (TextView) findViewById(R.id.errorTxt);
        errorTxt.setText(getString(R.string.gps_error));

        ImageView retryBtn = (ImageView) findViewById(R.id.retryBtn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LOCATION_MODE_OFF is also the default when the setting cannot be read, so that
                // case opens the settings screen.
                int gpsOn = Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

                if (gpsOn != Settings.Secure.LOCATION_MODE_OFF) { finish();
                }else {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        });
    }


    public class GPSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast delivered here closes the dialog, and the filter admits only
            // close_popup.
            finish();
        }
    }

}
