// Stands in for MPAndroidChart 2.x BarData: the x labels, one data set, and how values are written.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final BarDataSet dataSet;
    private float valueTextSize = 10f;
    private Typeface valueTypeface;

    public BarData(List<String> xVals, BarDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    public void setValueTextSize(float sizeDp) {
        valueTextSize = sizeDp;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
