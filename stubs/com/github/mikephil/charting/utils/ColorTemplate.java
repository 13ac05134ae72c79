// Stands in for MPAndroidChart's ColorTemplate: a ready-made set of bar colours.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /**
     * These shades are not the library's own JOYFUL_COLORS.
     */
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(230, 90, 110), Color.rgb(250, 170, 60), Color.rgb(240, 220, 90),
            Color.rgb(110, 200, 120), Color.rgb(70, 160, 220)
    };
}
