/*
 * Lets the driver pick a credit top-up amount, either typed into priceEt (grouped into thousands
 * by a text watcher) or copied from one of three preset views whose tags hold the amounts. The pay
 * button strips the separators and the last character, then opens a payment page in a browser,
 * passing the amount and the driver id from Driver.DriverInfo as query parameters.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.NumberTextWatcherForThousand;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.R;

import java.util.Random;

import org.json.JSONException;

public class IncreaseCreditFragment extends Fragment implements View.OnClickListener {

    EditText priceEt;
    TextView txt5, txt10, txt20;
    Button payOnlineBtn;
    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.increase_credit, container, false);

        priceEt = (EditText) view.findViewById(R.id.priceEt);
        txt5 = (TextView) view.findViewById(R.id.txt5);
        txt10 = (TextView) view.findViewById(R.id.txt10);
        txt20 = (TextView) view.findViewById(R.id.txt20);
        payOnlineBtn = (Button) view.findViewById(R.id.payOnlineBtn);

        // The watcher inserts thousands separators; onClick removes the commas again before
        // building the URL.
        priceEt.addTextChangedListener(new NumberTextWatcherForThousand(priceEt));

        txt5.setOnClickListener(this);
        txt10.setOnClickListener(this);
        txt20.setOnClickListener(this);
        payOnlineBtn.setOnClickListener(this);

        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
        try {
            app.changeView(getActivity(), view);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * Returns the string without its last character, so "50000" becomes "5000". A null string or
     * one of length 1 or less shows a toast and returns null, which onClick treats as a signal to
     * stop.
     */
    String removeLastChar(String pr) {
        if (pr == null || pr.length() <= 1) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_enter_price), Toast.LENGTH_LONG).show();
            return null;
        }
        return pr.substring(0, pr.length() - 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt5 || v.getId() == R.id.txt10 || v.getId() == R.id.txt20) {
            // Each preset view's tag holds its amount text, which replaces the field's contents.
            priceEt.setText((String) v.getTag());
        } else if (v.getId() == R.id.payOnlineBtn) {
            if (priceEt.getText().toString().trim().equals("")) {
                priceEt.requestFocus();
                priceEt.setError(getString(R.string.enter_price_toast));
                return;
            }
            String price = priceEt.getText().toString().trim();
            price = price.replace(",", "");

            price = removeLastChar(price);
            if (price == null) {
                return;
            }

            // The query carries the amount, the driver id and a random number below 90000 as the
            // hash parameter.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://pay.example/buy/payment.final.php?price=" +
                            price + "&customer_id=" + Driver.DriverInfo.driverId + "&pl=1&p=0&hash=" +
                            new Random().nextInt(90000)));

            startActivity(i);
        }
    }
}
