/*
 * Shows the message from the "msg" extra in a panel 40 dp narrower than the screen, with actions
 * to open the device location settings or close; back is disabled, so only those actions leave the
 * screen.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NoUpdatingInternetErrorActivity extends AppCompatActivity {

    /**
     * Uses the system density: 40 dp at 320 dpi is 40 × 2 = 80 px.
     */
    public int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * (resources.getDisplayMetrics().densityDpi / 160.0f);
        return Math.round(px);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        obnolixApplication.changeLanguage(this);

        setContentView(R.layout.update_internet_error);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Full display width in pixels; the panel becomes that minus 40 dp, so 1080 − 80 = 1000 px
        // at 320 dpi.
        display.getSize(size);
        int width = size.x;

        LinearLayout layout = (LinearLayout) findViewById(R.id.parentLinear);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = width - convertDpToPixel(40.0f);
        layout.setLayoutParams(params);

        Bundle extra = getIntent().getExtras();
        TextView msgTxt = (TextView) findViewById(R.id.msgTxt);
        // The launching intent must carry extras with a "msg" string.
        msgTxt.setText(extra.getString("msg"));
    }

    /**
     * Left empty, so back does not close the screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void goSetting(View v){
         startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
         // Finishes after opening settings, so this screen is gone when the user returns.
         finish();
    }

    public void close(View v){
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
