/*
 * Reports whether this app may draw windows over other apps, which the floating head of
 * ChatHeadService needs.
 */
package com.obnolix.driver.DataUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Utils {

    /**
     * Drawing over other apps needs no grant below Android 6.0 (API 23).
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.canDrawOverlays(context);
    }
}
