/*
 * Shows a yes/no prompt whose texts come from the caller and reports the choice through
 * DialogInterface. Each button first calls the listener and then dismisses, so the listener runs
 * while the dialog is still showing. The cancelable argument does not change the dialog's own
 * behaviour; it is only stored for getIsCancelable.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obnolix.driver.R;

/**
 * Update prompt: desc with a yes and a no button. Yes hands marketUrl to the listener. Each button
 * calls the listener and then dismisses the dialog; back and outside taps do nothing.
 * getIsCancelable tells the listener whether the update may be skipped.
 */
public class CustomAskDialog extends Dialog {

    /**
     * Set once in the constructor. The dialog itself is made non-cancelable below, whatever this
     * field holds.
     */
    boolean isCancelable;

    public interface DialogInterface {
        void yesClicked(String url);
        void noClicked();
    }

    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // 160 dpi is the baseline density, so 40dp at 320 dpi is 80 pixels.
        return Math.round(dp * (metrics.densityDpi / 160f));
    }

    public CustomAskDialog(Context context, final DialogInterface dialogInterface, String desc, final String marketUrl,
                           boolean cancelable, String yes, String no) {
        super(context);
        isCancelable = cancelable;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yes_no_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        CardView cardView = (CardView) findViewById(R.id.yes_no_cardview);
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        // The card width is the screen width less 40dp. For example, at 320 dpi a 1080-pixel-wide
        // screen gives 1080 - 80 = 1000 pixels.
        params.width = size.x - convertDpToPixel(40);
        cardView.setLayoutParams(params);

        setCancelable(false);
        ((TextView) findViewById(R.id.titleTxt)).setText(desc);

        Button yesBtn = (Button) findViewById(R.id.yesBtn);
        yesBtn.setText(yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogInterface must not be null: a null listener throws here before dismiss is
                // reached, so the dialog stays open.
                dialogInterface.yesClicked(marketUrl);
                dismiss();
            }
        });
        Button noBtn = (Button) findViewById(R.id.noBtn);
        noBtn.setText(no);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInterface.noClicked();
                dismiss();
            }
        });
    }

    public boolean getIsCancelable() {
        return isCancelable;
    }
}
