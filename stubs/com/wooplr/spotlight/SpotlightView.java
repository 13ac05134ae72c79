// Stands in for Spotlight's SpotlightView: a mask over the activity with a ring around the target
// and a heading/sub-heading; a touch (or back) dismisses it and tells the listener. Each usageId is
// shown once (remembered in preferences). Animation settings other than the fade-ins are ignored.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wooplr.spotlight.utils.SpotlightListener;

public class SpotlightView extends FrameLayout {

    private final LinearLayout texts;
    private final TextView heading, subHeading;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();
    private View target;
    private String usageId;
    private SpotlightListener listener;
    private boolean performClick, dismissOnTouch, dismissOnBackPress;

    SpotlightView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        setFocusableInTouchMode(true);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        texts.setPadding(pad, pad, pad, pad);
        heading = new TextView(context);
        subHeading = new TextView(context);
        texts.addView(heading);
        texts.addView(subHeading);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private boolean findTarget() {
        if (target == null) return false;
        int[] own = new int[2], t = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(t);
        targetRect.set(t[0] - own[0], t[1] - own[1], t[0] - own[0] + target.getWidth(), t[1] - own[1] + target.getHeight());
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // texts below a target in the upper half, above one in the lower half
        if (findTarget())
            texts.setY(targetRect.centerY() < getHeight() / 2 ? targetRect.bottom : targetRect.top - texts.getHeight());
        else
            texts.setY((getHeight() - texts.getHeight()) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (findTarget())
            canvas.drawCircle(targetRect.centerX(), targetRect.centerY(),
                    Math.max(targetRect.width(), targetRect.height()) / 2f + ring.getStrokeWidth(), ring);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) {
            // the target's click runs while this view is still shown
            if (performClick && findTarget() && targetRect.contains((int) event.getX(), (int) event.getY()))
                target.performClick();
            dismiss();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dismissOnBackPress) {
            if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onUserClicked(usageId);
    }

    public static class Builder {
        private final Activity activity;
        private final SpotlightView view;
        private long introDuration, textDuration;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new SpotlightView(activity);
        }

        public Builder introAnimationDuration(long ms) { introDuration = ms; return this; }
        public Builder enableRevealAnimation(boolean b) { return this; }
        public Builder performClick(boolean b) { view.performClick = b; return this; }
        public Builder fadeinTextDuration(long ms) { textDuration = ms; return this; }
        public Builder setTypeface(Typeface tf) { view.heading.setTypeface(tf); view.subHeading.setTypeface(tf); return this; }
        public Builder headingTvColor(int color) { view.heading.setTextColor(color); return this; }
        public Builder headingTvSize(int sp) { view.heading.setTextSize(sp); return this; }
        public Builder headingTvText(String text) { view.heading.setText(text); return this; }
        public Builder subHeadingTvColor(int color) { view.subHeading.setTextColor(color); return this; }
        public Builder subHeadingTvSize(int sp) { view.subHeading.setTextSize(sp); return this; }
        public Builder subHeadingTvText(String text) { view.subHeading.setText(text); return this; }
        public Builder maskColor(int color) { view.setBackgroundColor(color); return this; }
        public Builder target(View target) { view.target = target; return this; }
        public Builder lineAnimDuration(long ms) { return this; }
        public Builder lineAndArcColor(int color) { view.ring.setColor(color); return this; }
        public Builder dismissOnTouch(boolean b) { view.dismissOnTouch = b; return this; }
        public Builder dismissOnBackPress(boolean b) { view.dismissOnBackPress = b; return this; }
        /**
         * This flag is ignored here, so a touch can dismiss the intro while it is still fading in;
         * in the Spotlight library it holds dismissal until the intro has been shown.
         */
        public Builder enableDismissAfterShown(boolean b) { return this; }
        public Builder usageId(String id) { view.usageId = id; return this; }
        public Builder setListener(SpotlightListener l) { view.listener = l; return this; }

        /** Shows the intro unless its usageId was shown before; returns the view either way. */
        public SpotlightView show() {
            SharedPreferences prefs = activity.getSharedPreferences("spotlight_usage", Context.MODE_PRIVATE);
            if (prefs.getBoolean(view.usageId, false)) return view;
            prefs.edit().putBoolean(view.usageId, true).apply();
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            view.requestFocus();
            view.setAlpha(0);
            view.animate().alpha(1).setDuration(introDuration);
            view.texts.setAlpha(0);
            view.texts.animate().alpha(1).setStartDelay(introDuration).setDuration(textDuration);
            return view;
        }
    }
}
