/*
 * Collects a mobile number and submits it, along with a stored party id, as a reward request, then
 * closes on success. insertMobileForPrize validates the input, locks the dialog and sends the
 * form. getHttpResponse and getNullHttpResponse unlock the dialog on every outcome except success,
 * which dismisses it. A single indefinite snackbar, built once, reports a missing connection and
 * offers a retry that reruns insertMobileForPrize. While that snackbar is flagged as showing,
 * showSnakeBarMessage suppresses other messages so they cannot replace it.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public  class RecievePrizeDialog extends Dialog implements HttpHandler.HttpResponseInterface{

    Context context;

    EditText mobileEt;
    Button insertBtn;
    ProgressBar progressBar;
    CardView parentCardView;

    HttpHandler httpHandler;
    /**
     * Built once in the constructor; showRefreshSnakeBar attaches its retry action each time it is
     * shown.
     */
    Snackbar internetSnackbar;
    /**
     * True while the retry snackbar is meant to be visible; it blocks the short message snackbars.
     * It is cleared when a new attempt starts.
     */
    Boolean isShowingInternetSnakeBar=false;

    /**
     * Sent as "party_id" with every request from this dialog.
     */
    String partyId;

    /**
     * Rounds dp * densityDpi / 160 using the system metrics; 20 dp at 480 dpi is 60 px.
     */
    public   int convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    public RecievePrizeDialog(Context c,String pId)
    {
        super(c);
        // Must precede setContentView, since window features cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recive_prize);
        context=c;

        // Set the Animation Style
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The style supplies the exit animation, while the slide-in is started directly on the
        // decor view's first child.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup mContainer = (ViewGroup) getWindow().getDecorView();
        Animation mAnimation = AnimationUtils.loadAnimation(c, android.R.anim.slide_in_left);
        mContainer.getChildAt(0).startAnimation(mAnimation);

        partyId=pId;

        httpHandler=new HttpHandler(c,this);

        mobileEt=(EditText)findViewById(R.id.mobileEt);
        insertBtn=(Button)findViewById(R.id.insertBtn);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        parentCardView=(CardView)findViewById(R.id.parentCardView);

        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        // The card spans the screen width less 20 dp; a 1080 px wide screen at 480 dpi gives 1020
        // px. Its height stays as the layout defines it.
        ViewGroup.LayoutParams rl = parentCardView.getLayoutParams();
        rl.width=w-convertDpToPixel(20);
        parentCardView.setLayoutParams(rl);

        // Tints the indeterminate spinner in place using SRC_IN.
        progressBar.getIndeterminateDrawable().setColorFilter( Color.parseColor("#7c0276"), PorterDuff.Mode.SRC_IN );


        insertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertMobileForPrize();
            }
        });

        setCancelable(true);

        internetSnackbar = Snackbar.make(parentCardView, c.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        internetSnackbar.setActionTextColor(Color.YELLOW);
        View snackbarView = internetSnackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }

    void insertMobileForPrize()
    {
        // Any earlier connection warning is hidden and unflagged first, so later validation or
        // server messages can appear.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar=false;

        // Empty or whitespace-only numbers stop here with a message and no request.
        if(mobileEt.getText().toString().trim().equals(""))
        {
            showSnakeBarMessage(context.getString(R.string.no_enter_mobile));
            return;
        }


        // Back and outside taps cannot close the dialog while the request is pending; each
        // non-success outcome restores this.
        setCancelable(false);
        progressBar.setVisibility(View.VISIBLE);
        insertBtn.setClickable(false);


        String username=SharedPreferencesManager.read("USERNAME","");
        String password=SharedPreferencesManager.read("PASSWORD","");

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "requestNewReward")
                .addFormDataPart("mobile", mobileEt.getText().toString().trim())
                .addFormDataPart("party_id", partyId  )
                .build();

        // The single request kind for this dialog, so the response handlers ignore the identifier.
        httpHandler.sendRequest("request_reward", ConstantsURL.requestNewReward, body);

    }

    @Override
    public void getHttpResponse(String identifier, String jsonResponse) {
        try {
            JSONObject response = new JSONObject(jsonResponse);
            // On success the server's message is shown as a toast and the dialog closes. Any other
            // status unlocks the dialog and shows the server's "msg".
            if(response.getString("status").equals("ok"))
            {
                Toast.makeText(context,response.getString("msg"),Toast.LENGTH_SHORT).show();
                dismiss();
            }
            else
            {
                setCancelable(true);
                progressBar.setVisibility(View.INVISIBLE);
                insertBtn.setClickable(true);
                showSnakeBarMessage(response.getString("msg"));
            }

        } catch (JSONException e) {

            // A body that is not a JSON object, or has no "status" or "msg", ends here and unlocks
            // the dialog like a rejected request.
            setCancelable(true);
            progressBar.setVisibility(View.INVISIBLE);
            insertBtn.setClickable(true);
            showSnakeBarMessage(context.getString(R.string.server_error_responding));

            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String identifier) {
        // No reply at all unlocks the dialog and switches to the retry snackbar instead of a short
        // message.
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);
        insertBtn.setClickable(true);
        showRefreshSnakeBar();
    }

    /**
     * Sets the flag before showing, so showSnakeBarMessage stays silent while this bar is up. The
     * retry clears the flag and resubmits the current input.
     */
    public void showRefreshSnakeBar()
    {
        isShowingInternetSnakeBar=true;
        internetSnackbar.setAction(context.getString(R.string.try_again_str), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isShowingInternetSnakeBar=false;
                insertMobileForPrize();
            }
        });
        internetSnackbar.show();
    }

    public void showSnakeBarMessage(String text)
    {

        // Does nothing while the connection snackbar is flagged as showing.
        if(!isShowingInternetSnakeBar) {
            Snackbar snackbar = Snackbar.make(parentCardView, text, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);

            // Centres the text with text alignment on Android M and above, and with gravity on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            textView.setTextColor(Color.YELLOW);
            snackbarView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            snackbar.show();
        }
    }
}
