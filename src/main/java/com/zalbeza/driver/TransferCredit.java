/*
 * A fragment for transferring credit to a phone number and for creating gift codes. onCreateView
 * binds the views and installs a handler on httpHandler. transferCredit and createGiftCode each
 * check their inputs, show their own spinner, disable their own button and pass the request to
 * httpHandler. The handler routes each message by returnValue: 1, -1 and -2 release the transfer
 * controls, and 3, -3 and -4 release the gift code controls. It then shows a prompt on success, a
 * toast with the server message, or a generic error toast. The six preset buttons fill an amount
 * field according to their view tag.
 */
package com.zalbeza.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;

public class TransferCredit extends Fragment implements View.OnClickListener {
    Button transferBtn;
    EditText priceEt;
    EditText countEt;
    EditText giftPriceEt;
    EditText phoneEt;

    Button receiveBtn;

    ProgressBar transferLoadingBar;
    ProgressBar reciveCodeLoadingBar;

    HttpHandler httpHandler;
    /**
     * Set by showPrompt; the OK button dismisses whatever dialog is stored here at the moment it
     * is tapped.
     */
    Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.transfer_credit_layout, container, false);
        Button btnGift20000 = (Button) view.findViewById(R.id.btnGift20000);
        Button btnGift10000 = (Button) view.findViewById(R.id.btnGift10000);
        Button btnGift5000 = (Button) view.findViewById(R.id.btnGift5000);
        Button btn10000 = (Button) view.findViewById(R.id.btn10000);
        Button btn20000 = (Button) view.findViewById(R.id.btn20000);
        Button btn5000 = (Button) view.findViewById(R.id.btn5000);
        receiveBtn = (Button) view.findViewById(R.id.receiveBtn);
        transferBtn = (Button) view.findViewById(R.id.transferBtn);
        transferLoadingBar = (ProgressBar) view.findViewById(R.id.transferLoadingBar);
        reciveCodeLoadingBar = (ProgressBar) view.findViewById(R.id.reciveCodeLoadingBar);
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGiftCode();
            }
        });
        transferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transferCredit();
            }
        });
        priceEt = (EditText) view.findViewById(R.id.priceEt);
        countEt = (EditText) view.findViewById(R.id.countEt);
        giftPriceEt = (EditText) view.findViewById(R.id.giftPriceEt);
        phoneEt = (EditText) view.findViewById(R.id.phoneEt);
        btnGift20000.setOnClickListener(this);
        btnGift10000.setOnClickListener(this);
        btnGift5000.setOnClickListener(this);
        btn10000.setOnClickListener(this);
        btn20000.setOnClickListener(this);
        btn5000.setOnClickListener(this);
        httpHandler = new HttpHandler();

        // Each branch re-enables only the controls of the action its code belongs to, so a
        // transfer and a gift code request can be pending at the same time.
        httpHandler.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A reply that arrives after the user left the screen has nothing to show on.
                if (!isAdded())
                    return true;
                switch (message.getData().getInt("returnValue")) {


                    // A successful transfer shows the "msg" text in a modal prompt.
                    case 1: {
                        transferBtn.setEnabled(true);
                        transferLoadingBar.setVisibility(View.GONE);
                        String msg = message.getData().getString("msg");
                        showPrompt(msg);
                        break;
                    }

                    case 3: {
                        receiveBtn.setEnabled(true);
                        reciveCodeLoadingBar.setVisibility(View.GONE);
                        String msg = message.getData().getString("msg");
                        showPrompt(msg);

                        break;
                    }

                    // -1 and -2 are both transfer failures: -1 toasts the message carried in the
                    // bundle, and -2 toasts the generic error string.
                    case -1: {
                        transferBtn.setEnabled(true);
                        transferLoadingBar.setVisibility(View.GONE);
                        String msg = message.getData().getString("msg");
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case -2: {
                        transferBtn.setEnabled(true);
                        transferLoadingBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(R.string.error_str), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // -3 and -4 are the gift code counterparts of -1 and -2.
                    case -3: {
                        receiveBtn.setEnabled(true);
                        reciveCodeLoadingBar.setVisibility(View.GONE);
                        String msg = message.getData().getString("msg");
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case -4: {
                        receiveBtn.setEnabled(true);
                        reciveCodeLoadingBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), getString(R.string.error_str), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Builds a dialog that cannot be cancelled from the alert_info layout, so only its OK button
     * closes it; the shown dialog is stored in the dialog field for that button.
     */
    private void showPrompt(String titleStr) {
        AlertDialog.Builder promptDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.alert_info, null);
        TextView infoTxt = (TextView) convertView.findViewById(R.id.infoTxt);
        infoTxt.setText(titleStr);
        Button okBtn = (Button) convertView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        promptDialog.setView(convertView);
        promptDialog.setCancelable(false);
        dialog = promptDialog.show();
    }

    /**
     * Validates the price first and then the phone, stopping at the first blank field with an
     * error on it; text of only whitespace counts as blank, but the untrimmed text is what gets
     * sent.
     */
    void transferCredit() {
        if (priceEt.getText().toString().trim().equals("")) {
            priceEt.requestFocus();
            priceEt.setError(getString(R.string.enter_price_field));
        } else if (phoneEt.getText().toString().trim().equals("")) {
            phoneEt.requestFocus();
            phoneEt.setError(getString(R.string.enter_phone_number_field));
        } else {
            // The spinner and the disabled button stay until a message with code 1, -1 or -2
            // reaches the handler.
            transferLoadingBar.setVisibility(View.VISIBLE);
            transferBtn.setEnabled(false);
            httpHandler.transferCredit(getActivity(), priceEt.getText().toString(), phoneEt.getText().toString());
        }
    }

    /**
     * Same checks as transferCredit, applied to the gift price and then the count; codes 3, -3 and
     * -4 release these controls.
     */
    void createGiftCode() {
        if (giftPriceEt.getText().toString().trim().equals("")) {
            giftPriceEt.requestFocus();
            giftPriceEt.setError(getString(R.string.enter_price_field));
        } else if (countEt.getText().toString().trim().equals("")) {
            countEt.requestFocus();
            countEt.setError(getString(R.string.enter_count_feild));
        } else {
            reciveCodeLoadingBar.setVisibility(View.VISIBLE);
            receiveBtn.setEnabled(false);
            httpHandler.creatPin(getActivity(), giftPriceEt.getText().toString(), countEt.getText().toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard using the window token of the fragment's view, which exists here
        // because onCreateView has already returned it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        // Each preset button carries a numeric string tag. Tags 1 to 3 set the transfer price to
        // 5000, 10000 or 20000, and tags 4 to 6 set the gift price to the same amounts; for
        // example, tag "5" puts 10000 in giftPriceEt. A missing or non-numeric tag makes parseInt
        // throw, and any other number does nothing.
        String factorPriceTag = (String) view.getTag();
        int factorPrice = Integer.parseInt(factorPriceTag);
        switch (factorPrice) {
            case 1: {
                priceEt.setText("5000");
                break;
            }
            case 2: {
                priceEt.setText("10000");
                break;
            }
            case 3: {
                priceEt.setText("20000");
                break;
            }
            case 4: {
                giftPriceEt.setText("5000");
                break;
            }

            case 5: {
                giftPriceEt.setText("10000");
                break;
            }

            case 6: {
                giftPriceEt.setText("20000");
                break;
            }

        }
    }
}
