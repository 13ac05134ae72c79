/*
 * Shows a two-button dialog that lets the driver either call or message a passenger, and hands the
 * choice back through CallPassengerIterface. The constructor inflates the layout, makes the window
 * background transparent so only the card shows, and widens the card to the screen width less
 * 15dp. Both buttons route to onClick, which runs the matching callback and then closes the
 * dialog.
 */
package com.zalbeza.driver.Custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.obnolix.driver.R;

public class CallPassengerDialog extends Dialog implements View.OnClickListener {

	CallPassengerIterface callPassengerIterface;
	Context context;
	CardView parentCardView;
	Button callPassengerBtn,sendMsgBtn;


	/**
	 * Implemented by the caller; one of these runs per button press, before the dialog closes.
	 */
	public interface CallPassengerIterface {
		public void callPassengerSelected();
		public void sendMsgPassengerSelected();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.sendMsgBtn:
				callPassengerIterface.sendMsgPassengerSelected();
				break;

			case R.id.callPassengerBtn:
				callPassengerIterface.callPassengerSelected();
				break;
		}
		// Reached for every click, so the dialog closes even when the view id matches neither
		// case.
		dismiss();
	}


	/**
	 * Uses the system display metrics and scales by densityDpi / 160; for example, 15dp at 480 dpi
	 * gives 15 * 3 = 45 px.
	 */
	public  int convertDpToPixel(float dp){
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return Math.round(px);
	}



	/*
	 * Constructor
	 */

	public CallPassengerDialog(Context context,
						 CallPassengerIterface callPassengerIterface) {
		super(context);

		setContentView(R.layout.call_passenger_dialog);

		parentCardView = (CardView)findViewById(R.id.parentCardView);
		callPassengerBtn = (Button)findViewById(R.id.callPassengerBtn);
		sendMsgBtn = (Button)findViewById(R.id.sendMsgBtn);

		this.callPassengerIterface = callPassengerIterface;
		this.context = context;


		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;


		ViewGroup.LayoutParams layoutParams2 = parentCardView.getLayoutParams();
		// Leaves a 15dp margin in total, split across both sides of the full display width.
		layoutParams2.width = width - convertDpToPixel(15);
		parentCardView.setLayoutParams(layoutParams2);

		setCancelable(true);

		callPassengerBtn.setOnClickListener(this);
		sendMsgBtn.setOnClickListener(this);


	}
}
