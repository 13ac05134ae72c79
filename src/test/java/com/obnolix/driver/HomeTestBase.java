/*
 * Brings a signed-in driver to the Home screen through the app's own start path, and gives Home
 * tests small lookups. home() seeds the driver record, grants location, runs Splash and checks
 * that Splash asks for Home. It then builds Home from that very intent and dismisses the first-run
 * spotlight. The other helpers read the driver record, Home's form1Fragment view, a TextView's
 * text or the newest start of a service.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wooplr.spotlight.SpotlightView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the Home and duty tests: a signed-in driver brought to Home the way the app does it. */
public abstract class HomeTestBase extends AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    /** Splash logs in with the saved credentials, fetches trips/getActive and opens Home, which is built from that intent. */
    ActivityController<HomeActivity> home(String tel, String... fields) throws Exception {
        signedInDriver(tel);
        // The admin call takes alternating names and values with tel first. For example, fields
        // ("fname", "X") becomes {"tel", tel, "fname", "X"}.
        String[] kv = new String[fields.length + 2];
        kv[0] = "tel";
        kv[1] = tel;
        System.arraycopy(fields, 0, kv, 2, fields.length);
        store.call("/admin/driver", kv);
        // Granted before Splash runs, so Home's setup finds location already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent i = nextActivity();
        // Fails fast if Splash went elsewhere, for example to Login when the saved credentials
        // were refused.
        assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, i).setup();
        // the first Home shows an intro over the menu button; a touch dismisses it
        ViewGroup decor = (ViewGroup) home.get().getWindow().getDecorView();
        // Sends an ACTION_UP at (-1, -1) to every SpotlightView attached to the decor view; with
        // none attached the loop does nothing.
        for (int k = 0; k < decor.getChildCount(); k++)
            if (decor.getChildAt(k) instanceof SpotlightView)
                decor.getChildAt(k).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1, -1, 0));
        return home;
    }

    JSONObject driver(String tel) {
        return (JSONObject) store.call("/admin/driver", "tel", tel);
    }

    View form1(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("form1Fragment").getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The latest start request for that service (null if none). */
    Intent lastService(Class<?> service) {
        Intent last = null;
        // Requests are scanned in start order and each match overwrites the previous one, so the
        // newest start wins.
        for (Intent s : shadowOf(app).getAllStartedServices())
            if (s.getComponent().getClassName().equals(service.getName())) last = s;
        return last;
    }
}
