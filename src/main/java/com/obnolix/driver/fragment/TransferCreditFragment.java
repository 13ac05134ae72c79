/*
 * Lets the driver send part of their credit to a passenger's phone number. The amount field is
 * filled by typing or by preset views. The transfer button checks both fields and opens a
 * confirmation dialog, and only okClicked sends the request. While the request is pending the
 * dialog stays open with its buttons disabled. The reply handlers then either dismiss the dialog
 * on success or re-enable it so the user can try again. On success the new balance from the server
 * is written into Driver.DriverInfo.credit.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.NumberTextWatcherForThousand;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.custom.LoadingYesNoDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferCreditFragment extends Fragment implements View.OnClickListener, HttpHandler.HttpResponseInterface {

    private View view;
    private EditText priceEt;
    private TextView txt5, txt10, txt20;
    private EditText mobileEt;
    Button transferBtn;
    HttpHandler httpHandler;
    /**
     * Created on each transfer tap and used by the reply handlers, which rely on a transfer having
     * been confirmed before any "transfer_credit" reply arrives.
     */
    LoadingYesNoDialog transferDialog;

    public TransferCreditFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Created at attach time, before onCreateView, with this fragment as the receiver of
            // replies.
            httpHandler = new HttpHandler(activity, this);
        } catch (ClassCastException e) {
            e.getMessage();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.transfer_credit, container, false);

        priceEt = (EditText) view.findViewById(R.id.priceEt);
        mobileEt = (EditText) view.findViewById(R.id.mobileEt);
        transferBtn = (Button) view.findViewById(R.id.transferBtn);

        txt5 = (TextView) view.findViewById(R.id.txt5);
        txt10 = (TextView) view.findViewById(R.id.txt10);
        txt20 = (TextView) view.findViewById(R.id.txt20);


        // Reformats the amount while it is typed; okClicked strips the commas again before
        // sending.
        priceEt.addTextChangedListener(new NumberTextWatcherForThousand(priceEt));

        txt5.setOnClickListener(this);
        txt10.setOnClickListener(this);
        txt20.setOnClickListener(this);

        transferBtn.setOnClickListener(this);

        ObnolixApplication obnolixApplication=(ObnolixApplication) getActivity().getApplication();
        try {
            obnolixApplication.changeView(getActivity(),view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.txt5 || view.getId() == R.id.txt10 || view.getId() == R.id.txt20) {
            // Each preset view holds its amount as a String tag, which is copied into the field as
            // it is.
            priceEt.setText((String) view.getTag());

        } else if (view.getId() == R.id.transferBtn) {
            // An empty field gets an inline error and focus, and the method returns before any
            // dialog is created.
            if (priceEt.getText().toString().trim().equals("")) {
                priceEt.requestFocus();
                priceEt.setError(getString(R.string.enter_tranfer_price));
                return;
            }
            if (mobileEt.getText().toString().trim().equals("")) {
                mobileEt.requestFocus();
                mobileEt.setError(getString(R.string.enter_dst_mobile));
                return;
            }

            //confirm
            transferDialog=new LoadingYesNoDialog(getActivity(),getActivity().getString(R.string.ask_transfer_credit)+
                    " "+priceEt.getText().toString().trim()
                    +" "+getActivity().getString(R.string.ask_transfer_credit1)+
                    " "+mobileEt.getText().toString().trim()+" "+getActivity().getString(R.string.is));
            transferDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
                @Override
                public void okClicked() {

                    // Commas are removed and then removeLastChar drops the final character:
                    // "1,2345" becomes "12345" and then "1234". A null result has already been
                    // reported by a toast, so nothing is sent and the dialog keeps its buttons
                    // enabled.
                    String amount=removeLastChar(priceEt.getText().toString().trim().replace(",",""));
                    if(amount==null){
                        return;
                    }
                    // The buttons are disabled before sending so the transfer cannot be confirmed
                    // twice while pending; the failure paths in the reply handlers undo this with
                    // the arguments swapped.
                    transferDialog.enableButtons(false);
                    transferDialog.showProgressbar(View.INVISIBLE,View.VISIBLE);
                    //get data from sharePref
                    String username=SharedPreferencesManager.read("USERNAME","");
                    String password=SharedPreferencesManager.read("PASSWORD","");
                    RequestBody formBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                            .addFormDataPart("password", password)
                            .addFormDataPart("tel", username)
                            .addFormDataPart("amount",amount)
                            .addFormDataPart("passenger_tel",mobileEt.getText().toString().trim())
                            .addFormDataPart("action", "transferCredit")
                            .build();
                    // The reply carries the tag "transfer_credit", which both handlers check
                    // before touching the dialog.
                    httpHandler.sendRequest("transfer_credit", ConstantsURL.transferCredit, formBody);
                }

                @Override
                public void cancelClicked() {
                }
            });
            transferDialog.show();
        }
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        try {
            // The reply must be a JSON object with status and msg fields. If parsing fails or a
            // key is missing, only the stack trace is printed and the dialog stays in its sending
            // state.
            JSONObject json = new JSONObject(response);
            if(tag.equals("transfer_credit")) {
                //status ok, false
                if (json.getString("status").equals("ok")) {
                    Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                    // new_credit must be readable as an int; otherwise the dialog is not
                    // dismissed.
                    Driver.DriverInfo.credit = json.getInt("new_credit");
                    transferDialog.dismiss();
                } else {
                    transferDialog.enableButtons(true);
                    transferDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                    Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns str without its last character: "123" gives "12". For null, or a length of one or
     * less, it shows an error toast and returns null, so "5" and "" both give null.
     */
    String removeLastChar(String str){
        if (str!=null && str.length()>1)
            return str.substring(0, str.length() - 1);
        else {
            Toast.makeText(getActivity(),getActivity().getString(R.string.error_enter_price),Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
        // Only transfer replies restore the dialog, but the internet access toast is shown for
        // every missing reply.
        if(tag.equals("transfer_credit")){
            transferDialog.enableButtons(true);
            transferDialog.showProgressbar(View.VISIBLE,View.INVISIBLE);
        }
        Toast.makeText(getActivity(),getActivity().getString(R.string.check_internet_access),Toast.LENGTH_SHORT).show();
    }

}
