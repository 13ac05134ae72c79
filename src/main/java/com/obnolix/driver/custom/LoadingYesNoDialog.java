/*
 * Asks a yes/no question in a non-cancelable card and can switch to a loading state while the
 * caller works. The no button reports cancelClicked and closes the dialog. The yes button only
 * reports okClicked, which leaves the caller to use showProgressbar and enableButtons and finally
 * to dismiss.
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
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.R;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.List;

public class LoadingYesNoDialog extends Dialog {
    Button noBtn;
    Button yesBtn;
    private SpinKitView progressBar;
    /**
     * Optional. With no listener set, the yes button does nothing and the no button only
     * dismisses.
     */
    OnClickListenerOfButtons onClickListenerOfButtons;
    LinearLayout buttonsLayout;
    public LoadingYesNoDialog(Context mContext, String msg) {
        super(mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_yes_no_dialog);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        CardView loadingYesNoCard=(CardView)findViewById(R.id.loading_yes_no_cardview);
        buttonsLayout=(LinearLayout)findViewById(R.id.buttonsLayout);
        ViewGroup.LayoutParams params = loadingYesNoCard.getLayoutParams();
        params.width = (screenWidth - convertDpToPixel(40));
        loadingYesNoCard.setLayoutParams(params);

        // Neither the back key nor a tap outside closes it, so only the no button or the caller's
        // dismiss does.
        setCancelable(false);

        TextView titleTxt=(TextView)findViewById(R.id.titleTxt);
        noBtn=(Button)findViewById(R.id.noBtn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                if (onClickListenerOfButtons!=null)
                    onClickListenerOfButtons.cancelClicked();
                dismiss();
            }
        });
        yesBtn=(Button)findViewById(R.id.yesBtn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no dismiss here, so the dialog stays open until the caller closes it.
                if (onClickListenerOfButtons!=null)
                    onClickListenerOfButtons.okClicked();
            }
        });

        progressBar = (SpinKitView)findViewById(R.id.waveLoading);

        titleTxt.setText(msg);

    }

    /**
     * Takes View visibility constants. For example, showProgressbar(View.GONE, View.VISIBLE) swaps
     * the button row for the spinner, and the reverse pair restores it.
     */
    public void showProgressbar(int visibilityBtns,int visibilityProgress){
        buttonsLayout.setVisibility(visibilityBtns);
        progressBar.setVisibility(visibilityProgress);
    }
    /**
     * Only the clickable flag of both buttons changes; their visibility is left to
     * showProgressbar.
     */
    public void enableButtons(boolean wantsToEnable){
        yesBtn.setClickable(wantsToEnable);
        noBtn.setClickable(wantsToEnable);
    }

    public void setOnClickListenerOfButtons(OnClickListenerOfButtons _onClickListenerOfButtons){
        onClickListenerOfButtons=_onClickListenerOfButtons;
    }

    /**
     * Multiplies dp by densityDpi / 160 from the system metrics and rounds. For example, 40dp at
     * 240 dpi gives 60 px.
     */
    public int  convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * The empty body means no keyboard shortcut groups are added.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> list, Menu menu, int deviceId) {}

    public interface OnClickListenerOfButtons{
        void cancelClicked();
        void okClicked();
    }
}
