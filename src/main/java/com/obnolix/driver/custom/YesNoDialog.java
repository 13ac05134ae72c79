/*
 * Shows a title-less confirmation dialog with the text given to the constructor and a yes and a no
 * button. The constructor inflates the layout, makes the window background transparent and sets
 * the card to the screen width minus 40 dp. Each button calls the registered listener, if one is
 * set, and then dismisses the dialog. The listener is read when a button is clicked, so
 * setOnClickListenerOfButtons only has to be called before the user taps.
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
import android.widget.TextView;

import com.obnolix.driver.R;

import java.util.List;

public class YesNoDialog extends Dialog {
    Button yesBtn,noBtn;
    OnClickListenerOfButtons onClickListenerOfButtons;
    /**
     * Converts dp to pixels using the system density, where 160 dpi means one pixel per dp; for
     * example, at 480 dpi, 40 dp gives round(40 * 3) = 120 px.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));
    }
    public YesNoDialog(Context context,String content) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.yes_no_dialog);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x; // just use width of screen

        CardView yesNoCardView = (CardView)findViewById(R.id.yes_no_cardview);
        ViewGroup.LayoutParams params = yesNoCardView.getLayoutParams();
        // Leaves 40 dp of total side margin; for example, a 1080 px wide screen at 480 dpi gives a
        // 960 px card.
        params.width= screenWidth - (convertDpToPixel(40));
        yesNoCardView.setLayoutParams(params);


        // The back key and outside touches do not close the dialog, so it ends only through the
        // two buttons.
        this.setCancelable(false);
        TextView titleTxt = (TextView)this.findViewById(R.id.titleTxt);


        noBtn = (Button)this.findViewById(R.id.noBtn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the button just closes the dialog.
                if(onClickListenerOfButtons!=null)
                    onClickListenerOfButtons.cancelClicked();
                dismiss();
            }
        });
        yesBtn = (Button)this.findViewById(R.id.yesBtn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickListenerOfButtons!=null)
                    onClickListenerOfButtons.okClicked();
                dismiss();
            }
        });
        titleTxt.setText(content);
    }

    public void setOnClickListenerOfButtons(OnClickListenerOfButtons onClickListenerOfButtons){
        this.onClickListenerOfButtons = onClickListenerOfButtons;
    }
    /**
     * Empty override, so this dialog adds no keyboard shortcut groups.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }

    /**
     * Callback for the two buttons; okClicked is for yes and cancelClicked is for no, and each
     * runs before the dialog is dismissed.
     */
    public interface OnClickListenerOfButtons{
        public void okClicked();
        public void cancelClicked();
    }
}
