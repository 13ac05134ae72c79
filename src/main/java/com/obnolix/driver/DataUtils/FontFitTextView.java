/*
 * Fits text to the view's width by measuring it as one line with a copy of the paint and stepping
 * the size down one pixel at a time. The starting size is captured once in the constructors, so
 * each refit begins again from it and text can grow back after shrinking. Refits run when the text
 * changes and when the width changes.
 */
package com.obnolix.driver.DataUtils;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView that shrinks its text size, down from the size it was given, until the text fits its
 * width.
 */
public class FontFitTextView extends AppCompatTextView {

    private float maxTextSize;

    public FontFitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    private void refitText(String text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Returns early before layout, when the width is still 0, or while no starting size is
        // known.
        if (available <= 0 || maxTextSize <= 0)
            return;
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Stops at 1 px even if the text still does not fit.
        while (size > 1 && paint.measureText(text) > available) {
            size--;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
            refitText(getText().toString(), w);
    }
}
