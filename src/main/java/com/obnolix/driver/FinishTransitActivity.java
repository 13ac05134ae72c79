/*
 * Shows the driver a summary of the current transit, read from the shared Driver.TTransitInfo
 * state (fare, amount received, payment mode and subsidy), and asks HttpHandler to finish the
 * transit once the driver confirms. The reply comes back through getHttpResponse or
 * getNullHttpResponse, keyed by the url "finishthistransit". When the status is "1", the transit
 * id and passenger name are copied into an intent for RatePassengerActivity, TTransitInfo is reset
 * and this screen closes, sometimes after a dialog. Every other reply leaves the driver here with
 * the confirm button shown again.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.github.ybq.android.spinkit.SpinKitView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FinishTransitActivity extends AppCompatActivity implements HttpHandler.HttpResponseInterface {
    HttpHandler httpHandler;

    Button verifyFinishBtn;
    SpinKitView finishLoading;

    TextView creditModeAlertTxt;
    TextView differenceTxt;
    TextView transitPriceTxt;
    TextView recievedPriceTxt;
    TextView passengerPayModeTxt;
    TextView subseedTxt;

    LinearLayout subseedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication)getApplication()).changeLanguage(FinishTransitActivity.this);
        setContentView(R.layout.finish_transit_info_dialog);
        httpHandler = new HttpHandler(FinishTransitActivity.this,this);
        verifyFinishBtn = findViewById(R.id.verifyFinishBtn);
        finishLoading = findViewById(R.id.finishLoading);
        creditModeAlertTxt = findViewById(R.id.creditModeAlertTxt);
        differenceTxt = findViewById(R.id.differenceTxt);
        transitPriceTxt = findViewById(R.id.transitPriceTxt);
        recievedPriceTxt = findViewById(R.id.recievedPriceTxt);
        passengerPayModeTxt = findViewById(R.id.passengerPayModeTxt);
        subseedTxt = findViewById(R.id.subseedTxt);
        subseedLayout = findViewById(R.id.subseedLayout);
        // The difference notice appears only when the passenger paid less than the fare in payment
        // mode 2. For example, price 10000 and p_price 8000 in mode 2 show it, while the same
        // prices in mode 1 hide it.
        if(Driver.TTransitInfo.p_price < Driver.TTransitInfo.price && Driver.TTransitInfo.payment_mode == 2){
            differenceTxt.setVisibility(View.VISIBLE);
        }else{
            differenceTxt.setVisibility(View.GONE);
        }
        // Only mode 1 is labelled as credit, and any other value, including 2, is labelled as
        // cash.
        if(Driver.TTransitInfo.payment_mode == 1){
            creditModeAlertTxt.setVisibility(View.VISIBLE);
            passengerPayModeTxt.setText(getString(R.string.crediting_str));
        }else{
            creditModeAlertTxt.setVisibility(View.GONE);
            passengerPayModeTxt.setText(getString(R.string.cash_str));
        }
        transitPriceTxt.setText(Driver.TTransitInfo.price + " " + getString(R.string.toman_str));
        recievedPriceTxt.setText(Driver.TTransitInfo.p_price + " " + getString(R.string.toman_str));
        // A subseed of zero or less hides the whole subsidy row, not just its text.
        if(Driver.TTransitInfo.subseed > 0){
            subseedTxt.setText(Driver.TTransitInfo.subseed + " " + getString(R.string.toman_str));
        }else{
            subseedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the button while the spinner runs stops a second request from being sent; the
     * response callbacks bring the button back.
     */
    public void finishTransitClicked(View v){
        verifyFinishBtn.setVisibility(View.INVISIBLE);
        finishLoading.setVisibility(View.VISIBLE);
        httpHandler.finishTransit();
    }

    @Override
    public void getHttpResponse(String url, String msg) {
        if(url.equals("finishthistransit")){
            try {
                // The button comes back before parsing, so every reply restores it, even one that
                // is not a JSON object.
                verifyFinishBtn.setVisibility(View.VISIBLE);
                finishLoading.setVisibility(View.INVISIBLE);
                // nextValue only peeks at the top-level type, and a reply that is an array or a
                // bare value is then ignored without any message; the text is parsed again as an
                // object on the next lines.
                Object json = new JSONTokener(msg).nextValue();
                if (json instanceof JSONObject) {
                    JSONObject object = new JSONObject(msg);
                    if(object.getString("status").equals("1")){
                        // A success that carries a non-empty err_msg is shown in a dialog before
                        // rating, while an empty one goes straight to rating with a toast.
                        if(!object.getString("err_msg").equals("")) {
                            final Intent intent = new Intent(FinishTransitActivity.this, RatePassengerActivity.class);
                            intent.putExtra("transitId", Driver.TTransitInfo.id);
                            intent.putExtra("passenger_name", Driver.TTransitInfo.passenger_name);
                            // The reset has to come after the id and name are copied into the
                            // intent, or the rating screen would get the cleared values.
                            Driver.TTransitInfo.resetTTransitInfo();
                            CustomInformationDialog dialog = new CustomInformationDialog(FinishTransitActivity.this, object.getString("err_msg"));
                            dialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                                @Override
                                public void okClicked() {
                                    FinishTransitActivity.this.startActivity(intent);
                                    FinishTransitActivity.this.finish();
                                }
                            });
                            // The dialog cannot be cancelled, so pressing OK is the only way out,
                            // and it always starts rating and closes this screen.
                            dialog.setCancelable(false);
                            dialog.show();
                        }else{
                            Toast.makeText(FinishTransitActivity.this, object.getString("msg"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(FinishTransitActivity.this, RatePassengerActivity.class);
                            intent.putExtra("transitId", Driver.TTransitInfo.id);
                            intent.putExtra("passenger_name", Driver.TTransitInfo.passenger_name);
                            Driver.TTransitInfo.resetTTransitInfo();
                            FinishTransitActivity.this.startActivity(intent);
                            FinishTransitActivity.this.finish();
                        }
                    }else{
                        verifyFinishBtn.setVisibility(View.VISIBLE);
                        finishLoading.setVisibility(View.INVISIBLE);
                        // On a non-"1" status the transit info is left alone, so the driver can
                        // press confirm again.
                        Toast.makeText(FinishTransitActivity.this, object.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                // This is reached when the reply is malformed or lacks a status, err_msg or msg
                // key, because getString throws for a missing key.
                verifyFinishBtn.setVisibility(View.VISIBLE);
                finishLoading.setVisibility(View.INVISIBLE);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getNullHttpResponse(String url) {
        // A null response only restores the button, with no message to the driver.
        if(url.equals("finishthistransit")) {
            verifyFinishBtn.setVisibility(View.VISIBLE);
            finishLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy is what lets its custom fonts apply to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
