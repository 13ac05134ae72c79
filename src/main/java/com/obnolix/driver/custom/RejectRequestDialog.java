/*
 * A dialog that asks the driver why a transit request is being rejected, either by a radio choice,
 * by typed text, or both. Pressing the verify button joins these into one string and hands it to
 * the listener set through setOnVerifiedClicked. The dialog never dismisses itself on verify, so
 * the caller decides when to close it. show and dismiss keep the static
 * Driver.TTransitInfo.rejectDialogIsOpen flag in step with the window. The card is sized to the
 * screen width minus 20dp.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.github.ybq.android.spinkit.SpinKitView;

public class RejectRequestDialog extends Dialog implements HttpHandler.HttpResponseInterface {

    CardView parentCardView;
    LinearLayout buttonsLayout;
    EditText otherReasonEt;
    Button verifyBtn;
    SpinKitView cancelLoading;
    Context context;
    RejectReasonInterface dialogInterface;
    /**
     * reason holds the label of the last checked radio button; it is null until one is checked and
     * nothing here resets it to null, so after any choice the typed text is optional.
     */
    String reason,transitId;
    private RadioGroup radioGroup;

    public interface RejectReasonInterface{
        public void verifiedClicked(String msg);
    }

    @Override
  public void show(){
        super.show();
        // The flag is raised only after super.show() has returned and cleared in dismiss, so other
        // code can ask whether a reject dialog is currently on screen.
        Driver.TTransitInfo.rejectDialogIsOpen=true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Driver.TTransitInfo.rejectDialogIsOpen=false;
    }

    public RejectRequestDialog(final Context context,String transitId,boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reject_request_dialog);
        this.transitId=transitId;
        this.context = context;
        // A transparent window background leaves only the inflated layout visible instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        // The exit animation comes from the window style, while the entry slide-in is started by
        // hand on the decor view's first child.
        ViewGroup dlgContainer = (ViewGroup)getWindow().getDecorView();
        Animation slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        dlgContainer.getChildAt(0).startAnimation(slideIn);

        parentCardView = (CardView)findViewById(R.id.parentCardView);
        buttonsLayout = (LinearLayout)findViewById(R.id.buttonsLayout);
        otherReasonEt = (EditText)findViewById(R.id.otherReasonEt);
        verifyBtn = (Button) findViewById(R.id.verifyBtn);
        cancelLoading = (SpinKitView) findViewById(R.id.cancelLoading);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int screenWidth=point.x;

        ViewGroup.LayoutParams layoutParams = parentCardView.getLayoutParams();
        // Example: a 1080px wide screen at 420dpi gives 20 * 420 / 160 = 52.5, rounded to 53px, so
        // the card becomes 1027px wide.
        layoutParams.width = screenWidth -convertDpToPixel(20);
        parentCardView.setLayoutParams(layoutParams);

        radioGroup = (RadioGroup) findViewById(R.id.radios);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is resolved back to its RadioButton so that the visible label,
                // not the id, becomes the reason.
                RadioButton rb=(RadioButton)findViewById(checkedId);
                reason=rb.getText().toString();
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both a snackbar and a toast are shown only when there is no radio choice and the
                // field is empty or only whitespace.
                if(reason==null && otherReasonEt.getText().toString().trim().equals("")){
                    showSnakeBarMessage(context.getString(R.string.enter_reject_reason));
                    Toast.makeText(context,context.getString(R.string.enter_reject_reason),Toast.LENGTH_LONG).show();
                }else{
                    // combine the selected reason and the typed one, separated by "|"; the
                    // selected reason itself stays as it is for a later press
                    String text=reason;
                    // Example: a choice of "Too far" with typed text "  traffic " yields "Too
                    // far|traffic"; no choice with the same text yields just "traffic".
                    if(text==null)
                        text=otherReasonEt.getText().toString().trim();
                    else if(!otherReasonEt.getText().toString().trim().equals(""))
                        text=text+"|"+otherReasonEt.getText().toString().trim();

                    // Without a listener, a valid press does nothing at all.
                    if(dialogInterface!=null)
                        dialogInterface.verifiedClicked(text);
                }
            }
        });

        // The constructor argument sets the initial cancelability; setDialogCancelable can change
        // it afterwards.
        setCancelable(cancelable);
    }

    public void setDialogCancelable(boolean cancelable){
        setCancelable(cancelable);
    }

    @Override
    public void getHttpResponse(String action,String response) {

    }

    @Override
    public void getNullHttpResponse(String action) {
    }

    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display metrics rather than the context, scaling by densityDpi / 160;
        // for example 20dp at 480dpi gives 60px.
        return Math.round(dp * (metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
    }
    void showSnakeBarMessage(String message){
        // The snackbar is anchored to the card; its text is centred with setTextAlignment on API
        // 23 and up, and with gravity on older versions.
        Snackbar snackbar=Snackbar.make(parentCardView, message, Snackbar.LENGTH_SHORT);
        TextView mainTextView = (TextView) (snackbar.getView()).findViewById(R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }else{
            mainTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        mainTextView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    public void setOnVerifiedClicked(RejectReasonInterface dialogInterface){
        this.dialogInterface=dialogInterface;
    }
}
