/*
 * Shows an error message with a retry button that calls back into the caller's interface.
 */
package com.zalbeza.driver.Custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obnolix.driver.R;

/**
 * Tells that the server could not be reached; its retry button hands over to the caller.
 */
public class ErrorCustomDialog extends Dialog implements View.OnClickListener {

	NoInternetDialogInterface noInternetDialogInterface;

	public interface NoInternetDialogInterface {
		void retryClicked();
	}

	public ErrorCustomDialog(Context context, NoInternetDialogInterface noInternetDialogInterface, String message) {
		super(context);
		setContentView(R.layout.error_dialog);
		this.noInternetDialogInterface = noInternetDialogInterface;
		((TextView) findViewById(R.id.errorTxt)).setText(message);
		findViewById(R.id.retryBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog does not dismiss itself, so the caller decides whether to close it or keep it
		// open while retrying. A null listener throws here.
		noInternetDialogInterface.retryClicked();
	}
}
