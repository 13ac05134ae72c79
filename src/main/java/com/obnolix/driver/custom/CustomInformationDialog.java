/*
 * Shows a borderless card on a transparent background, sized to the screen width less 40dp, whose
 * only text is the title passed in. Its close button first notifies the optional OK listener and
 * then dismisses the dialog, unless dismissAfterOkClicke was set to false.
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
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obnolix.driver.R;

import java.util.List;

public class CustomInformationDialog extends Dialog {

    /**
     * Optional and null until setOnClickListenerOfOkButton is called. With no listener set, the
     * close button only dismisses.
     */
    OnClickListenerOfOkButton onClickListenerOfOkButton;
    TextView titleTxt;
    /**
     * Public switch that is read on each close tap. Set it to false to keep the dialog open after
     * the listener runs, which leaves dismissal to the caller.
     */
    public boolean dismissAfterOkClicke=true;
    public CustomInformationDialog(Context context,String titel) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.information_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        CardView informationCard=(CardView)findViewById(R.id.infoCardView);

        ViewGroup.LayoutParams params = informationCard.getLayoutParams();
        // Leaves 40dp of margin in total. For example, a 1080 px wide screen at 480 dpi gives 1080
        // - 120 = 960 px.
        params.width = (screenWidth - convertDpToPixel(40));
        informationCard.setLayoutParams(params);

        titleTxt=(TextView)findViewById(R.id.titleTxt);
        Button closeBtn=(Button)findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener runs before dismiss, so the dialog is still showing when it is
                // called.
                if (onClickListenerOfOkButton!=null)
                    onClickListenerOfOkButton.okClicked();

                if (dismissAfterOkClicke)
                    dismiss();
            }
        });

        titleTxt.setText(titel);

    }
    /**
     * Scales by densityDpi / 160 using the system-wide display metrics, then rounds to the nearest
     * pixel. For example, 40dp at 320 dpi becomes 80 px.
     */
    public int convertDpToPixel(float dp){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }
    /**
     * Nothing in this class sets the gravity back once this has been called.
     */
    public void changeTitleGravity(){
        titleTxt.setGravity(Gravity.RIGHT);
    }


    public void setSelectedText(){
        titleTxt.setTextIsSelectable(true);
    }

    public void setOnClickListenerOfOkButton(OnClickListenerOfOkButton _onClickListenerOfOkButton){
        onClickListenerOfOkButton=_onClickListenerOfOkButton;
    }

    /**
     * The empty body means the dialog adds no keyboard shortcut groups.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> list, Menu menu, int deviceId) {}

    public interface OnClickListenerOfOkButton{
        void okClicked();
    }

}
