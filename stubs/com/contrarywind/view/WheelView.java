// Stands in for contrarywind's WheelView: draws the adapter's items around the current one between
// two divider lines; dragging moves the current item, and on release the listener gets its index.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {

    public enum DividerType { FILL, WRAP }

    private static final int VISIBLE_ITEMS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private DividerType dividerType = DividerType.FILL;
    private boolean cyclic = true;
    private int current;
    private float offset, lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int index) {
        current = index;
        invalidate();
    }

    /** Items carry no label here, so there is nothing to centre. */
    public void isCenterLabel(boolean centerLabel) {
    }

    public void setDividerType(DividerType dividerType) {
        this.dividerType = dividerType;
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = count();
        if (n == 0) return;
        float ih = itemHeight(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = current + i;
            if (cyclic) index = (index % n + n) % n;
            else if (index < 0 || index >= n) continue;
            paint.setAlpha(i == 0 ? 255 : 100);
            canvas.drawText(String.valueOf(adapter.getItem(index)), cx,
                    cy + i * ih + offset - (paint.ascent() + paint.descent()) / 2, paint);
        }
        paint.setAlpha(60);
        float half = dividerType == DividerType.FILL ? cx
                : paint.measureText(String.valueOf(adapter.getItem((current % n + n) % n))) / 2 + ih / 2;
        canvas.drawLine(cx - half, cy - ih / 2, cx + half, cy - ih / 2, paint);
        canvas.drawLine(cx - half, cy + ih / 2, cx + half, cy + ih / 2, paint);
        paint.setAlpha(255);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = count();
        if (n == 0) return false;
        float ih = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                while (offset > ih / 2 && (cyclic || current > 0)) { current--; offset -= ih; }
                while (offset < -ih / 2 && (cyclic || current < n - 1)) { current++; offset += ih; }
                if (cyclic) current = (current % n + n) % n;
                else offset = Math.max(-ih / 2, Math.min(ih / 2, offset));
                break;
            // Unlike contrarywind's WheelView, lifting the finger has no fling or settling scroll:
            // the wheel stays on the current item, and the listener is told at once on release or
            // cancel.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                if (listener != null) listener.onItemSelected(current);
                break;
        }
        invalidate();
        return true;
    }
}
