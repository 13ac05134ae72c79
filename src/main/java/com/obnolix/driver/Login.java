/*
 * Collects the driver's mobile number and asks the server for a verification code, then opens the
 * verification screen with the number the server returns. getCode disables the button and shows
 * the spinner before calling tryToGetCode. getHttpResponse and getNullHttpResponse then either
 * finish this screen on success or restore the button and spinner. The screen also asks for the
 * SMS-receive permission and lets the user switch language through a dialog that calls
 * langSelected.
 */
package com.obnolix.driver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.custom.SelectLangDialog;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends AppCompatActivity implements HttpHandler.HttpResponseInterface,SelectLangDialog.SelectLangInterface {

    private EditText mobileEt;
    private Button getCodeBtn;
    HttpHandler httpHandler;
    TextView selctedLangTxt;
    ProgressBar progressBar;
    TextView changeLangTitleTxt;
    TextView lawTxt;

    /**
     * The handler is created when the activity object is built, before onCreate runs.
     */
    public Login() {
        httpHandler = new HttpHandler(this,this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.login);
        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);

        selctedLangTxt = (TextView)findViewById(R.id.selctedLangTxt);
        progressBar=(ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with a fixed colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#19647e"), PorterDuff.Mode.SRC_IN);

        mobileEt = (EditText) findViewById(R.id.mobileEt);
        getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
        changeLangTitleTxt = (TextView)findViewById(R.id.changeLangTitleTxt);
        lawTxt = (TextView)findViewById(R.id.lawTxt);
        lawTxt.setMovementMethod(LinkMovementMethod.getInstance());
        // Pressing Done on the keyboard submits the number the same way the button does.
        mobileEt.setOnEditorActionListener(new DoneOnEditorActionListener());
        // Asks for RECEIVE_SMS with request code 1000.
        requestPermissions(Manifest.permission.RECEIVE_SMS, 1000);
        ObnolixApplication obnolixAp = (ObnolixApplication)getApplication();
        try {
            obnolixAp.changeView(this,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selctedLangTxt.setText(obnolixAp.getSelectedLangName());
    }


    private void requestPermissions(String permission, int request_code) {
        // Runtime prompts exist only from API 23 on. The request is sent only when the permission
        // is missing and no rationale is due, so after a denial that calls for a rationale nothing
        // is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permission)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission}, request_code);
                }
            }
        }

    }

    public void selectLang(View v) {
        SelectLangDialog selectLangDialog = new SelectLangDialog(this, this);
        selectLangDialog.show();
    }

    public void getCode(View v) {
        // Whitespace-only input counts as empty, but the number itself is sent untrimmed.
        if (this.mobileEt.getText().toString().trim().equals("")) {
            mobileEt.requestFocus();
            mobileEt.setError(getString(R.string.no_enter_mobile));
            return;
        }
        // Disabling the clicked view blocks repeat taps until a response callback turns getCodeBtn
        // back on.
        v.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);

        this.httpHandler.tryToGetCode(this.mobileEt.getText().toString());
    }

    @Override
    public void getHttpResponse(String where, String message) {

        try {
            // Responses for other request tags are ignored.
            if (!where.equals("getkey")) {
                return;
            }

            JSONObject json_msg = new JSONObject(message);


                // getString throws JSONException when status, msg or tel is missing, which leads
                // to the catch below.
                if (json_msg.getString("status").equals("ok")) {

                    Toast.makeText(this, json_msg.getString("msg"), Toast.LENGTH_SHORT).show();
                    // The number passed on is the one the server echoes in tel, not the typed
                    // text.
                    Intent vrcodeIntent = new Intent(this, VerificationActivity.class);
                    vrcodeIntent.putExtra("tel", json_msg.getString("tel"));
                    startActivity(vrcodeIntent);
                    // Finishing removes Login from the back stack, so Back from the verification
                    // screen does not return here.
                    finish();

                }else {
                    // A failure restores getCodeBtn so the user can try again.
                    getCodeBtn.setClickable(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(this, json_msg.getString("msg"), Toast.LENGTH_SHORT).show();

                }

        } catch (JSONException e) {
            getCodeBtn.setClickable(true);
            progressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    @Override
    public void getNullHttpResponse(String where) {
        getCodeBtn.setClickable(true);
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
    }

    @Override
    public void langSelected(String lang) {
        // Views already on screen keep the text read when they were inflated, so these strings are
        // read from resources again after a selection.
        selctedLangTxt.setText(lang);
        TextInputLayout txt_layout = (TextInputLayout) findViewById(R.id.txtLayout);
        txt_layout.setHint(getString(R.string.no_enter_mobile));
        getCodeBtn.setText(getString(R.string.get_code_str));
        changeLangTitleTxt.setText(getString(R.string.lan_str));
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true to consume Done; other actions fall through to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Passes getCodeBtn so the button is the view disabled while waiting; while it is
                // disabled a code request is pending and none is sent.
                if (getCodeBtn.isClickable())
                    getCode(getCodeBtn);
                return true;
            }
            return false;
        }
    }
}
