/*
 * Loads and edits the driver's bank details: bank name, account owner and a sheba field whose text
 * falls back to just "IR" whenever it stops starting with that prefix. When the view is created it
 * binds the views, sends a "ratinginfo" load request with the stored credentials, and lets the
 * application apply changeView to the layout. Saving sends "setbankinfo" with the three fields.
 * Both requests use one HttpHandler, and its callbacks branch on the action string. While a
 * request is pending, a spinner replaces the button and the fields are disabled. A message from
 * the load response waits in msg until the page is visible and is then shown once in a dialog.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BankSpecificationFragment extends Fragment implements View.OnClickListener,HttpHandler.HttpResponseInterface{

    private View view;
    EditText ownerDepositNameEt,shebaEt,bankNameEt;
    Button changeBankInfoButton;
    SpinKitView bankWaveLoading;
    HttpHandler httpHandler;
    /**
     * Holds the message from the load response until it can be shown; an empty string means there
     * is nothing to show.
     */
    String msg = "";
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.bank_specification_fragment, container, false);
        httpHandler = new HttpHandler(getActivity(),this);
        changeBankInfoButton =(Button) view.findViewById(R.id.changeBankInfoButton);
        bankNameEt = (EditText)view.findViewById(R.id.bankNameEt);
        ownerDepositNameEt = (EditText)view.findViewById(R.id.ownerDepositNameEt);
        changeBankInfoButton.setOnClickListener(this);
        shebaEt = (EditText)view.findViewById(R.id.shebaEt);
        bankWaveLoading = (SpinKitView) view.findViewById(R.id.bankWaveLoading);
        // Seeds the prefix and puts the caret after it, so typing continues after "IR".
        shebaEt.setText("IR");
        Selection.setSelection(shebaEt.getText(), shebaEt.getText().length());
        shebaEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith("IR")) {
                    shebaEt.setText("IR");
                    Selection.setSelection(shebaEt.getText(), shebaEt.getText().length());

                }
            }
        });
        // Called only after all views are bound, because getBankInfo touches the spinner, the
        // button and the fields.
        getBankInfo();
        ObnolixApplication obnolixApplication = (ObnolixApplication) getActivity().getApplication();
        try {
            obnolixApplication.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
    /**
     * Sends the load request; getHttpResponse treats any action other than "setbankinfo" as the
     * reply to this call.
     */
    void getBankInfo(){
        bankWaveLoading.setVisibility(View.VISIBLE);
        changeBankInfoButton.setVisibility(View.INVISIBLE);
        setClickableViews(false);
        // Missing credentials are sent as empty strings.
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        multipartBuilder
                .addFormDataPart("tel",  userName )
                .addFormDataPart("password", password)
                .addFormDataPart("action","ratinginfo");
        RequestBody requestBody = multipartBuilder.build();
        httpHandler.sendRequest("ratinginfo", ConstantsURL.getBankInfo,requestBody);
    }
    @Override
    public void onClick(View v) {
        int vID = v.getId();
        if(vID == R.id.changeBankInfoButton){
            bankWaveLoading.setVisibility(View.VISIBLE);
            changeBankInfoButton.setVisibility(View.INVISIBLE);
            setClickableViews(false);
            String userName = SharedPreferencesManager.read("USERNAME", "");
            String password = SharedPreferencesManager.read("PASSWORD", "");
            MultipartBuilder multipartBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM);
            multipartBuilder
                    .addFormDataPart("tel",  userName )
                    .addFormDataPart("password", password)
                    .addFormDataPart("action","setbankinfo")
                    .addFormDataPart("sheba_num",shebaEt.getText().toString().equals("IR") ? "" :shebaEt.getText().toString().trim() )
                    .addFormDataPart("owner_name", ownerDepositNameEt.getText().toString() )
                    .addFormDataPart("bank_name", bankNameEt.getText().toString() );

            RequestBody requestBody = multipartBuilder.build();
            httpHandler.sendRequest("setbankinfo", ConstantsURL.setBankInfo,requestBody);
        }
    }

    @Override
    public void getHttpResponse(String action, String response) {

        try {

            // Restores the form before parsing, so a JSONException still leaves it usable.
            setClickableViews(true);
            bankWaveLoading.setVisibility(View.INVISIBLE);
            changeBankInfoButton.setVisibility(View.VISIBLE);
            JSONObject jsonObject = new JSONObject(response);
            // Whether the status is ok or not, the server's msg is shown the same way in a long
            // toast.
            if(action.equals("setbankinfo")){
                if (jsonObject.getString("status").equals("ok")) {
                    Toast.makeText(getActivity(),jsonObject.getString("msg"),Toast.LENGTH_LONG).show();

                }
                else {
                    Toast.makeText(getActivity(),jsonObject.getString("msg"),Toast.LENGTH_LONG).show();

                }
            }
            else {
                bankNameEt.setText(jsonObject.getString("bank_name"));
                // Setting this text runs the prefix watcher, so a stored value not starting with
                // "IR" shows as just "IR".
                shebaEt.setText(jsonObject.getString("shomare_shaba"));
                ownerDepositNameEt.setText(jsonObject.getString("sahebe_hesab"));
                // Shown once by setUserVisibleHint: now if the page is visible, else when it becomes so.
                msg = jsonObject.getString("msg");
                // Re-applies the current visibility, so the dialog appears now if the page is
                // already visible; otherwise it appears later, when the hint turns true.
                setUserVisibleHint(getUserVisibleHint());

            }
        }
        catch (JSONException e){
            // A missing key or invalid JSON shows the generic server error, and any fields already
            // set keep their new values.
            e.printStackTrace();
            Toast.makeText(getActivity(),getActivity().getString(R.string.server_error_responding),Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded guards against hint calls that arrive before the fragment is attached, when
        // there is no activity for the dialog. Clearing msg makes sure the message is shown only
        // once.
        if(isVisibleToUser &&!msg.equals("") && isAdded()){
            new CustomInformationDialog(getActivity(),msg).show();
            msg = "";
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        // No response came back, so the form is restored and the user is asked to check the
        // internet connection.
        setClickableViews(true);
        bankWaveLoading.setVisibility(View.INVISIBLE);
        changeBankInfoButton.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(),getActivity().getString(R.string.check_internet_access),Toast.LENGTH_LONG).show();
    }
    /**
     * Enables or disables the three fields. It is set false when a request starts and true
     * when any response arrives.
     */
    void setClickableViews(boolean state){
        bankNameEt.setEnabled(state);
        ownerDepositNameEt.setEnabled(state);
        shebaEt.setEnabled(state);

    }
}
