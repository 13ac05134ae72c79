/*
 * Displays a referral code passed in the starting intent and lets the driver send it as plain text
 * to any app that accepts ACTION_SEND. onCreate keeps the code in a field, and shareClicked later
 * formats that field into the message.
 */
package com.obnolix.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the referral code from the "code" extra and shares it through the system chooser.
 */
public class ShareCodeActivity extends AppCompatActivity {

    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.share_code);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        code = getIntent().getStringExtra("code");
        ((TextView) findViewById(R.id.codeTxt)).setText(code);
    }

    public void shareClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The code is inserted into the share_code_text format string as its argument.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_code_text, code));
        // Wrapping the intent in a chooser means the system list of targets is shown on every
        // share.
        startActivity(Intent.createChooser(intent, getString(R.string.share_code_via)));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
