/*
 * Shows a summary of the current transit, read from the shared Driver.TTransitInfo state, and lets
 * the driver confirm that it is finished. The confirm button swaps itself for a spinner and asks
 * HttpHandler to finish the transit. The answer comes back through getHttpResponse or
 * getNullHttpResponse, and both act only on the "finishthistransit" action. On success the
 * driver's stored credit is updated, the transit info is reset, RatePassengerActivity is started
 * and the host activity is finished. This happens either at once or after an information dialog
 * that shows the server's err_msg.
 */
package com.obnolix.driver.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.RatePassengerActivity;
import com.github.ybq.android.spinkit.SpinKitView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FinishTransitDialog extends Dialog implements HttpHandler.HttpResponseInterface{

    Context mContext;
    /**
     * mContext starts the rating activity and builds the views' strings. activity is the host that
     * is finished once the transit has been closed.
     */
    Activity activity;
    Button verifyFinishBtn;
    HttpHandler httpHandler;
    SpinKitView finishLoading;
    TextView creditModeAlertTxt,differenceTxt,transitPriceTxt,recievedPriceTxt,passengerPayModeTxt,subseedTxt;
    LinearLayout titleCardView,subseedLayout;

    public int convertDpToPixel(float dp)
    {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }
    /**
     * The TTransitInfo fields must already hold the transit to finish, because refreshUI reads
     * them once at the end of construction.
     */
    public FinishTransitDialog(Context _mContext,Activity _activity) {
        super(_mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext=_mContext;
        activity=_activity;
        setContentView(R.layout.finish_transit_info_dialog);

        httpHandler=new HttpHandler(mContext,this);

        verifyFinishBtn=(Button)findViewById(R.id.verifyFinishBtn) ;
        finishLoading=(SpinKitView)findViewById(R.id.finishLoading);
        creditModeAlertTxt=(TextView)findViewById(R.id.creditModeAlertTxt);
        titleCardView=(LinearLayout)findViewById(R.id.titleCardView);
        differenceTxt=(TextView)findViewById(R.id.differenceTxt);
        transitPriceTxt=(TextView)findViewById(R.id.transitPriceTxt);
        recievedPriceTxt=(TextView)findViewById(R.id.recievedPriceTxt);
        passengerPayModeTxt=(TextView)findViewById(R.id.passengerPayModeTxt);
        subseedTxt=(TextView)findViewById(R.id.subseedTxt);
        subseedLayout=(LinearLayout) findViewById(R.id.subseedLayout);



        verifyFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTransitClicked();
            }
        });

        LinearLayout cardView=(LinearLayout) findViewById(R.id.parentCradView);

        WindowManager wm = (WindowManager) _mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.width = (screenWidth - convertDpToPixel(40));
        cardView.setLayoutParams(params);

        refreshUI();
    }

    /**
     * Hiding the button before the request stops it being tapped again while a request is pending.
     * Every response path makes it visible again.
     */
    private void finishTransitClicked(){

        verifyFinishBtn.setVisibility(View.INVISIBLE);
        finishLoading.setVisibility(View.VISIBLE);

          httpHandler.finishTransit();
    }



    @Override
    public void getHttpResponse(String action, String response) {
        if (action.equals("finishthistransit")){
            try {
                // The button is restored before parsing, so it comes back whatever the body holds.
                verifyFinishBtn.setVisibility(View.VISIBLE);
                finishLoading.setVisibility(View.INVISIBLE);
                // nextValue reports the top-level JSON type without failing on arrays or bare
                // values. Anything that is not an object is ignored, apart from the button already
                // being restored.
                Object json = new JSONTokener(response).nextValue();
                if (json instanceof JSONObject){
                    JSONObject object=new JSONObject(response);
                    // Any status other than the string "1" is treated as a refusal, and its msg is
                    // shown in a toast.
                    if (object.getString("status").equals("1")){
                        // This is written before the other keys are read. If a later getInt or
                        // getString throws, the credit is already updated but no screen change
                        // follows.
                        Driver.DriverInfo.credit= object.getInt("after_credit");
                        // A non-empty err_msg is shown in a dialog the driver must close before
                        // moving on. An empty one leads straight to the rating screen with the
                        // server's msg as a toast.
                        if (!object.getString("err_msg").equals("")){
                            final Intent intent=new Intent(mContext, RatePassengerActivity.class);
                            // The extras are read from TTransitInfo before resetTTransitInfo runs,
                            // so they describe the transit that was just finished.
                            intent.putExtra("transitId",Driver.TTransitInfo.id);
                            intent.putExtra("passenger_name",Driver.TTransitInfo.passenger_name);
                            intent.putExtra("before_credit",object.getInt("before_credit"));
                            intent.putExtra("after_credit",object.getInt("after_credit"));
                            Driver.TTransitInfo.resetTTransitInfo();

                            CustomInformationDialog cusomInfo=new CustomInformationDialog(mContext,object.getString("err_msg"));
                            cusomInfo.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                                @Override
                                public void okClicked() {

                                    mContext.startActivity(intent);
                                    // This dialog closes before the host activity finishes. The
                                    // information dialog then dismisses itself, because its
                                    // dismissAfterOkClicke stays true.
                                    dismiss();
                                    activity.finish();
                                }
                            });

                            // The dialog is not cancelable, so the back key cannot skip the step
                            // that starts the rating screen and finishes the host activity.
                            cusomInfo.setCancelable(false);
                            cusomInfo.show();
                        }
                        else{
                            Toast.makeText(mContext,object.getString("msg"),Toast.LENGTH_LONG).show();
                            final Intent intent=new Intent(mContext, RatePassengerActivity.class);
                            intent.putExtra("transitId",Driver.TTransitInfo.id);
                            intent.putExtra("passenger_name",Driver.TTransitInfo.passenger_name);
                            intent.putExtra("before_credit",object.getInt("before_credit"));
                            intent.putExtra("after_credit",object.getInt("after_credit"));
                            Driver.TTransitInfo.resetTTransitInfo();

                            mContext.startActivity(intent);
                            dismiss();
                            activity.finish();
                        }
                    }
                    else{
                        verifyFinishBtn.setVisibility(View.VISIBLE);
                        finishLoading.setVisibility(View.INVISIBLE);
                        Toast.makeText(mContext,object.getString("msg"),Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                // Also reached when a required key such as status, after_credit, err_msg or msg is
                // missing from the object.
                verifyFinishBtn.setVisibility(View.VISIBLE);
                finishLoading.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        // A null response for this action only restores the button and shows no message.
        if (action.equals("finishthistransit")){
            verifyFinishBtn.setVisibility(View.VISIBLE);
            finishLoading.setVisibility(View.INVISIBLE);
        }
    }

    public void refreshUI(){
        // The difference note appears only when the passenger paid less than the price and
        // payment_mode is 2. For example, price 50000 with p_price 40000 shows it, while equal
        // amounts or any other mode hide it.
        if (Driver.TTransitInfo.p_price<Driver.TTransitInfo.price && Driver.TTransitInfo.payment_mode==2){
            differenceTxt.setVisibility(View.VISIBLE);
        }
        else{
            differenceTxt.setVisibility(View.GONE);
        }

        //creditModeAlertTxt
        if (Driver.TTransitInfo.payment_mode==1){
            creditModeAlertTxt.setVisibility(View.VISIBLE);
            passengerPayModeTxt.setText(mContext.getString(R.string.crediting_str));
        }
        else{
            creditModeAlertTxt.setVisibility(View.GONE);
            passengerPayModeTxt.setText(mContext.getString(R.string.cash_str));
        }

        //if difference and payment mode both GONE,titleCardView must be GONE
        if (differenceTxt.getVisibility()==View.GONE && creditModeAlertTxt.getVisibility()==View.GONE)
            titleCardView.setVisibility(View.GONE);

        transitPriceTxt.setText(Driver.TTransitInfo.price+" "+mContext.getString(R.string.toman_str));
        recievedPriceTxt.setText(Driver.TTransitInfo.p_price+" "+mContext.getString(R.string.toman_str));

        // A subseed of zero or below hides the whole row instead of showing an amount.
        if (Driver.TTransitInfo.subseed>0){
            subseedTxt.setText(""+Driver.TTransitInfo.subseed+" "+mContext.getString(R.string.toman_str));
        }
        else{
            subseedLayout.setVisibility(View.GONE);
        }
    }


}
