/*
 * Shows a titleless screen that keeps crash log text and account credentials from its launching
 * intent. When sendError(View) is invoked, it posts them as a multipart form through HttpHandler
 * on a separate thread and then closes. onCreate must run before sendError(View), because the
 * fields it reads are filled there; the static sendError holds the network work and needs no
 * activity instance.
 */
package com.obnolix.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Handles the action "SendDriverLogActivity" started by UnCaughtException: sends the text passed in
 * the "logs" extra to the bug report endpoint. The request uses the credentials from the
 * "userName" and "password" extras.
 */
public class SendLogActivity extends Activity implements View.OnClickListener {
    /**
     * Each may be null when the launching intent lacks the matching extra.
     */
    private String logs, userName, password;
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close the screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.log_activity);
        logs = getIntent().getStringExtra("logs");
        userName = getIntent().getStringExtra("userName");
        password = getIntent().getStringExtra("password");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Left empty so the back key is consumed and does not close the screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * With null logs nothing happens and the screen stays open; otherwise finish runs right after
     * the thread starts, without waiting for the upload.
     */
    public void sendError(View view) {
        if (logs != null) {
            sendError(logs, userName, password);
            this.finish();
        }
    }

    static void sendError(final String error, final String userName, final String password) {
        // The request runs off the main thread, where Android rejects network calls; its outcome
        // is never passed back to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpHandler httpHandler = new HttpHandler(null, null);

                // userName is sent in the tel field, and pkg is a fixed label.
                RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("pkg", "android driver")
                        .addFormDataPart("body", error)
                        .build();

                httpHandler.makeOKHttpRequest(requestBody, ConstantsURL.bugReport);
            }
        }).start();
    }


    private void showConfirmation() {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("OBNOLIX!");
        alertDialog.setMessage("در برنامه مشکلی پیش آمده است لطفا این مورد را به ما گزارش دهید.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ارسال گزارش", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.e("ppppppppppp", "showConfirmation");
                SendLogActivity.this.finish();
                SendLogActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
