// Stands in for MPAndroidChart 2.x BarChart: keeps its data and draws one bar per entry, scaled to
// the largest value, with the value above each bar and the x label below it.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;
import java.util.List;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description;
    private float phaseY = 1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Grows the bars from the bottom over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getEntries();
        List<String> labels = data.getXVals();
        int slots = Math.max(labels.size(), entries.size());
        if (slots == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) slots;
        float labelSize = xAxis.getTextSize() * density, valueSize = data.getValueTextSize() * density;
        float bottom = getHeight() - getPaddingBottom() - labelSize * 1.5f;
        float top = getPaddingTop() + valueSize * 1.5f;
        float max = 0;
        for (BarEntry e : entries) max = Math.max(max, e.getVal());
        DecimalFormat format = new DecimalFormat("#.##");
        paint.setTypeface(data.getValueTypeface());
        paint.setTextSize(valueSize);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float cx = getPaddingLeft() + slot * (e.getXIndex() + 0.5f);
            // Negative values draw as empty bars on the baseline here, while MPAndroidChart draws
            // them below a zero line.
            float barTop = bottom - (max > 0 ? Math.max(0, e.getVal()) / max : 0) * (bottom - top) * phaseY;
            paint.setColor(set.getColor(i));
            canvas.drawRect(cx - slot * 0.35f, barTop, cx + slot * 0.35f, bottom, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(format.format(e.getVal()), cx, barTop - valueSize * 0.4f, paint);
        }
        paint.setTypeface(xAxis.getTypeface());
        paint.setTextSize(labelSize);
        for (int i = 0; i < labels.size(); i++)
            canvas.drawText(labels.get(i), getPaddingLeft() + slot * (i + 0.5f), bottom + labelSize * 1.2f, paint);
        if (description != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            // MPAndroidChart 2.x puts the description at the bottom right; here it sits at the top
            // right.
            canvas.drawText(description, getWidth() - getPaddingRight(), getPaddingTop() + labelSize, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
