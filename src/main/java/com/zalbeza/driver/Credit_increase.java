/*
 * Lets the driver choose a credit amount and opens the payment page for it in an external browser.
 * Three preset labels fill the amount field with fixed values. The pay button builds the payment
 * request from that field, the driver id held in ProductProperty.Driver, and a number drawn once
 * per created view.
 */
package com.zalbeza.driver;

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

import com.obnolix.driver.R;

import java.security.SecureRandom;

public class Credit_increase extends Fragment {


    View view;
    EditText how_credit;
    Button pay;
    TextView t5000, t10000, t20000;


    public Credit_increase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.credit_increase, container, false);

        how_credit = (EditText) view.findViewById(R.id.how_credit);
        pay = (Button) view.findViewById(R.id.pay);
        t5000 = (TextView) view.findViewById(R.id.t5000);
        t10000 = (TextView) view.findViewById(R.id.t10000);
        t20000 = (TextView) view.findViewById(R.id.t20000);

        money();
        SecureRandom rand = new SecureRandom();
        // Drawn when the view is created, so every pay click from this view sends the same value,
        // from 0 to 499.
        final int random_code = rand.nextInt(500);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is refused; any other text, typed or preset, goes into the
                // price parameter as it stands.
                if (how_credit.getText().toString().equals("")) {
                    Toast.makeText(getContext(), "لطفاً مبلغ مورد نظر را وارد کنید", Toast.LENGTH_LONG).show();
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/buy/payment.php?price=" + how_credit.getText().toString() + "&customer_id=" + ProductProperty.Driver.id + "&pl=1&p=0&hash=" + random_code));
                    startActivity(browserIntent);
                }
            }
        });

        return view;
    }

    /**
     * Each preset only sets the field's text; payment starts only when pay is pressed.
     */
    public void money() {
        t5000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                how_credit.setText("5000");
            }
        });
        t10000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                how_credit.setText("10000");
            }
        });
        t20000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                how_credit.setText("20000");
            }
        });
    }
}
