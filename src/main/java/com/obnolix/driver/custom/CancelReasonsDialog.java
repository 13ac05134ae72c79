/*
 * Collects a trip cancellation reason, from a radio list and a free-text field, and passes it to a
 * registered listener. The radio listener keeps the last checked label in reason, and the verify
 * button combines it with the trimmed typed text on each tap. The caller registers with
 * setOnVerifiedClicked, can swap the buttons for the spinner with showProgressbar while its
 * request runs, and closes the dialog itself.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.obnolix.driver.R;

/**
 * Asks why the trip is cancelled: a listed reason, a typed one, or both joined by "|". The verify
 * button hands the reason to the listener; the dialog stays open until the caller dismisses it.
 */
public class CancelReasonsDialog extends Dialog {

    CardView parentCardView;
    LinearLayout buttonsLayout;
    EditText otherReasonEt;
    Button verifyBtn;
    SpinKitView cancelLoading;
    Context context;
    CancelReasonInterface dialogInterface;
    /**
     * Null until a radio button is checked. After that it holds the latest checked label and is
     * never reset.
     */
    String reason;
    private RadioGroup radioGroup;

    public interface CancelReasonInterface {
        public void verifiedClicked(String reason);
    }

    public CancelReasonsDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cancel_reasons_dialog);
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Besides this window animation style, the content view gets a slide-in animation started
        // directly, just below.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup dlgContainer = (ViewGroup) getWindow().getDecorView();
        Animation slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        dlgContainer.getChildAt(0).startAnimation(slideIn);

        parentCardView = (CardView) findViewById(R.id.parentCardView);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        otherReasonEt = (EditText) findViewById(R.id.otherReasonEt);
        verifyBtn = (Button) findViewById(R.id.verifyBtn);
        cancelLoading = (SpinKitView) findViewById(R.id.cancelLoading);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        ViewGroup.LayoutParams layoutParams = parentCardView.getLayoutParams();
        // The card spans the screen width less 20dp. On a 1080-pixel-wide screen at 480 dpi, that
        // is 1080 - 60 = 1020 pixels.
        layoutParams.width = point.x - convertDpToPixel(20);
        parentCardView.setLayoutParams(layoutParams);

        radioGroup = (RadioGroup) findViewById(R.id.radios);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                reason = rb.getText().toString();
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = otherReasonEt.getText().toString().trim();
                // With nothing checked and nothing typed, a toast asks for a reason and the
                // listener is not called.
                if (reason == null && typed.equals("")) {
                    Toast.makeText(context, context.getString(R.string.enter_reject_reason), Toast.LENGTH_LONG).show();
                } else if (dialogInterface != null) {
                    // built afresh on each tap, so a retry after a failed request sends the same text
                    String text = reason == null ? typed : typed.equals("") ? reason : reason + "|" + typed;
                    // Examples: "A" checked with "B" typed sends "A|B"; "A" checked alone sends
                    // "A"; "B" typed alone sends "B". If no listener is set, a tap that has a
                    // reason does nothing.
                    dialogInterface.verifiedClicked(text);
                }
            }
        });

        // Back and outside taps close the dialog without calling the listener.
        setCancelable(true);
    }

    public void showProgressbar(int visibilityBtns, int visibilityProgress) {
        buttonsLayout.setVisibility(visibilityBtns);
        // Callers pass View visibility constants, such as GONE for the buttons and VISIBLE for the
        // spinner while a request runs, then the reverse afterwards.
        cancelLoading.setVisibility(visibilityProgress);
    }

    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // densityDpi divided by 160 is the dp-to-pixel scale, and the product is rounded. For
        // example, 20dp at 420 dpi gives 52.5, which rounds to 53.
        return Math.round(dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public void setOnVerifiedClicked(CancelReasonInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }
}
