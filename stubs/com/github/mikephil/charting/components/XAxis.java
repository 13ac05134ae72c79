// Stands in for MPAndroidChart 2.x XAxis: how the x labels under the bars are written.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class XAxis {
    private float textSize = 10f;
    private Typeface typeface;

    public void setTextSize(float sizeDp) {
        textSize = sizeDp;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
