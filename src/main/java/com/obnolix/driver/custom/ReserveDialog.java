/*
 * Shows one reservation's details in a popup that cannot be cancelled, and lets the driver accept
 * it. The constructor inflates the layout and sizes the card to the screen width minus 40dp. It
 * then fills each row from the ReserveObject, hiding rows whose values are empty or zero. onClick
 * routes the four buttons: close, open the map activity, open a WazeDialog, or confirm acceptance.
 * On confirmation it posts a multipart form through HttpHandler, which calls back into
 * getHttpResponse or getNullHttpResponse. Both callbacks use the acceptTransitDialog field, which
 * is only assigned when accept is clicked, so a request must be started from there first.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.DataUtils.FontFitTextView;
import com.obnolix.driver.DataUtils.ReserveObject;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.MapActivity;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveDialog extends Dialog implements View.OnClickListener, HttpHandler.HttpResponseInterface {

    Context context;
    Button closeBtn, acceptBtn;
    LinearLayout wazeBtn, showOnMapBtn;
    FontFitTextView dateTxt;
    TextView trafficTxt, evenOddTxt, passengerNameTxt;
    TextView srcTitleTxt, dstTitleTxt, dst2TitleTxt, priceTxt;
    LinearLayout dst2CardView;
    ReserveObject reserveObject;
    TextView pauseMinTitleTxt, pauseTitleTxt, returnTitleTxt;
    LinearLayout returnCardView;
    LinearLayout pauseCardView;
    LinearLayout trafficCardView, evenOddCardView;
    CardView parentCardView;
    View seperator;
    /**
     * Created anew on every accept click. The HTTP callbacks read this field to restore or close
     * the confirmation dialog, so they expect it to be non-null by the time a response arrives.
     */
    LoadingYesNoDialog acceptTransitDialog;
    HttpHandler httpHandler;

    /**
     * Scales by densityDpi / 160, the baseline density. For example, 40dp at 480 dpi gives 40 * 3
     * = 120 px. It reads the system display metrics, not this dialog's context.
     */
    public int convertDpToPixel(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F));
    }

    /**
     * Called after the server answers an accept request, with either status, so the owner can
     * reload the reservation markers.
     */
    RefreshReserveMarkers refreshReserveMarkers;

    public interface RefreshReserveMarkers {
        void getMarkers();
    }

    public ReserveDialog(Context context, ReserveObject reserveObject,
                         RefreshReserveMarkers refreshReserveMarkers) {
        super(context);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reserve_detail_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.refreshReserveMarkers = refreshReserveMarkers;

        // Registers this dialog as the response listener, so replies come back to getHttpResponse
        // or getNullHttpResponse.
        httpHandler = new HttpHandler(context, this);

        // The back key and outside touches do nothing. The dialog closes only through the close
        // button or a parsed server reply.
        setCancelable(false);
        this.reserveObject = reserveObject;

        closeBtn = (Button) findViewById(R.id.closeBtn);
        acceptBtn = (Button) findViewById(R.id.acceptBtn);
        wazeBtn = (LinearLayout) findViewById(R.id.wazeBtn);
        showOnMapBtn = (LinearLayout) findViewById(R.id.showOnMapBtn);
        parentCardView = (CardView) findViewById(R.id.parentCardView);
        seperator = (View) findViewById(R.id.seperator);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ViewGroup.LayoutParams parentCardParam = parentCardView.getLayoutParams();
        // The card is the screen width less 40dp. For example, a 1080 px wide screen at 480 dpi
        // gives 1080 - 120 = 960 px.
        parentCardParam.width = width - convertDpToPixel(40);
        parentCardView.setLayoutParams(parentCardParam);

        closeBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        wazeBtn.setOnClickListener(this);
        showOnMapBtn.setOnClickListener(this);

        srcTitleTxt = (TextView) findViewById(R.id.srcTitleTxt);
        dstTitleTxt = (TextView) findViewById(R.id.dstTitleTxt);
        dst2TitleTxt = (TextView) findViewById(R.id.dst2TitleTxt);
        priceTxt = (TextView) findViewById(R.id.priceTxt);
        pauseMinTitleTxt = (TextView) findViewById(R.id.pauseMinTitleTxt);
        pauseCardView = (LinearLayout) findViewById(R.id.pauseCardView);
        dst2CardView = (LinearLayout) findViewById(R.id.dst2CardView);
        returnCardView = (LinearLayout) findViewById(R.id.returnCardView);
        pauseTitleTxt = (TextView) findViewById(R.id.pauseTitleTxt);
        returnTitleTxt = (TextView) findViewById(R.id.returnTitleTxt);
        dateTxt = (FontFitTextView) findViewById(R.id.dateTxt);
        evenOddTxt = (TextView) findViewById(R.id.evenOddTxt);
        trafficTxt = (TextView) findViewById(R.id.trafficTxt);
        passengerNameTxt = (TextView) findViewById(R.id.passengerNameTxt);
        wazeBtn = (LinearLayout) findViewById(R.id.wazeBtn);
        trafficCardView = (LinearLayout) findViewById(R.id.trafficCardView);
        evenOddCardView = (LinearLayout) findViewById(R.id.evenOddCardView);

        // Selecting the title views lets them scroll their text if their layout uses marquee
        // ellipsizing.
        srcTitleTxt.setSelected(true);
        dstTitleTxt.setSelected(true);
        dst2TitleTxt.setSelected(true);

        passengerNameTxt.setText(reserveObject.getPassenger_name());
        srcTitleTxt.setText(reserveObject.getSrc_title());
        dstTitleTxt.setText(reserveObject.getDst_title());
        // A second destination counts as absent when it is empty, "0.0" or "0,0". onClick repeats
        // the same three checks for the navigation button, so both places agree.
        if (reserveObject.getTwo_dst().equals("") || reserveObject.getTwo_dst().equals("0.0") || reserveObject.getTwo_dst().equals("0,0")) {
            dst2CardView.setVisibility(View.GONE);
        } else {
            dst2TitleTxt.setText(reserveObject.getTwo_dst_title());
            dst2CardView.setVisibility(View.VISIBLE);
        }

        // The pause row appears only for a non-zero pause. in_order == 1 picks a different label.
        // For 15 minutes the value reads "15 " followed by the minute string.
        if (reserveObject.getPause_minutes() == 0)
            pauseCardView.setVisibility(View.GONE);
        else {
            pauseCardView.setVisibility(View.VISIBLE);
            if (reserveObject.getIn_order() == 1) {
                pauseMinTitleTxt.setText(context.getString(R.string.pause_inoder));
            } else {
                pauseMinTitleTxt.setText(context.getString(R.string.pause_min));
            }
            pauseTitleTxt.setText(reserveObject.getPause_minutes() + " " + context.getString(R.string.minute));
        }
        // The return row appears only when returned is non-zero, and it then shows a fixed label.
        if (reserveObject.getReturned() == 0)
            returnCardView.setVisibility(View.GONE);
        else {
            returnCardView.setVisibility(View.VISIBLE);
            returnTitleTxt.setText(context.getString(R.string.have_str));
        }
        priceTxt.setText(reserveObject.getPrice() + " " + context.getString(R.string.toman_str));
        // start_time must contain a space, as in "date time". Index 0 becomes the date and index 1
        // the hour; without a space, index 1 is out of range.
        String[] splitedDateTime = reserveObject.getStart_time().split(" ");
        String start_time = context.getString(R.string.reserved_in) + " "+ splitedDateTime[0] + " " + context.getString(R.string.hour) + " " +  splitedDateTime[1] ;
        dateTxt.setText(start_time);
        // The traffic text is set in both branches, but the row is only visible when the flag
        // equals 1.
        if (reserveObject.getTrafic_range() == 1) {
            trafficCardView.setVisibility(View.VISIBLE);
            trafficTxt.setText(context.getString(R.string.have));
        } else {
            trafficCardView.setVisibility(View.GONE);
            trafficTxt.setText(context.getString(R.string.nothave));
        }
        if (reserveObject.getEven_and_odd_range() == 1) {
            evenOddTxt.setText(context.getString(R.string.have));
            evenOddCardView.setVisibility(View.VISIBLE);
        } else {
            evenOddTxt.setText(context.getString(R.string.nothave));
            evenOddCardView.setVisibility(View.GONE);
        }

        // The separator shows only when both the traffic row and the even/odd row are visible.
        if (reserveObject.getTrafic_range() == 1 && reserveObject.getEven_and_odd_range() == 1)
            seperator.setVisibility(View.VISIBLE);
        else
            seperator.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeBtn:
                dismiss();
                break;
            case R.id.showOnMapBtn:
                Intent loadMapsActivity = new Intent(context, MapActivity.class);
                // The whole reservation travels as an intent extra, so ReserveObject has to be
                // Serializable or Parcelable for putExtra to accept it.
                loadMapsActivity.putExtra("ReserveObject", reserveObject);
                context.startActivity(loadMapsActivity);
                break;
            case R.id.wazeBtn:
                String dst2 = "";
                // dst2 stays "" when there is no real second destination, using the same test as
                // the constructor.
                if (!reserveObject.getTwo_dst().equals("") && !reserveObject.getTwo_dst().equals("0.0") && !reserveObject.getTwo_dst().equals("0,0"))
                    dst2 = reserveObject.getTwo_dst();
                WazeDialog wazeDialog = new WazeDialog(context, reserveObject.getSrc(),
                        reserveObject.getDst(), dst2, false);
                wazeDialog.show();

                break;
            case R.id.acceptBtn:

                // An in-order reservation that also has a traffic range gets its own confirmation
                // text. Every other case uses the standard question.
                if (reserveObject.getIn_order() == 1 && reserveObject.getTrafic_range() == 1)
                    acceptTransitDialog = new LoadingYesNoDialog(context, context.getString(R.string.ask_accept_inorder_reserve));
                else
                    acceptTransitDialog = new LoadingYesNoDialog(context,
                            context.getString(R.string.ask_accept_reserve));

                acceptTransitDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
                    @Override
                    public void okClicked() {

                        // Switches the confirmation dialog into its waiting state. Failure paths
                        // pass the reverse pair (VISIBLE, INVISIBLE) to undo this.
                        acceptTransitDialog.showProgressbar(View.INVISIBLE, View.VISIBLE);

                        // Credentials come from SharedPreferences and default to "" when they are
                        // not stored.
                        String username = SharedPreferencesManager.read("USERNAME", "");
                        String password = SharedPreferencesManager.read("PASSWORD", "");

                        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
                        multipartBuilder.addFormDataPart("tel", username)
                                .addFormDataPart("password", password)
                                .addFormDataPart("action", "acceptThisBooking")
                                .addFormDataPart("booking_id", reserveObject.getReserveId() + "");

                        RequestBody formBody = multipartBuilder.build();
                        // The reservation id is passed as the request tag. The callbacks receive
                        // it but do not use it.
                        httpHandler.sendRequest(reserveObject.getReserveId() + "", ConstantsURL.acceptThisooking, formBody);
                    }

                    @Override
                    public void cancelClicked() {

                    }
                });

                acceptTransitDialog.show();

                break;
        }
    }

    /**
     * Both status branches show the server's msg, refresh markers and close both dialogs; the
     * error branch also resets the progress state first. A body that is not JSON, or lacks status
     * or msg, raises JSONException. The catch block then resets the progress state and shows a
     * generic error, leaving both dialogs open so the driver can retry.
     */
    @Override
    public void getHttpResponse(String requestedNumber, String jsonResponse) {
        try {
            JSONObject obj = new JSONObject(jsonResponse);
            if (obj.getString("status").equals("error")) {
                Toast.makeText(context, obj.getString("msg"), Toast.LENGTH_LONG).show();
                acceptTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                refreshReserveMarkers.getMarkers();
                acceptTransitDialog.dismiss();
                dismiss();
            } else {
                Toast.makeText(context, obj.getString("msg"), Toast.LENGTH_LONG).show();
                refreshReserveMarkers.getMarkers();
                acceptTransitDialog.dismiss();
                dismiss();
            }
        } catch (JSONException e) {
            acceptTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
            Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No response body was received. The confirmation dialog returns to its buttons and stays
     * open, and the driver is asked to check the connection.
     */
    @Override
    public void getNullHttpResponse(String requestedNumber) {
        acceptTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
        Toast.makeText(context, context.getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
    }

    /**
     * Supplies no keyboard shortcut groups.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, @Nullable Menu menu, int deviceId) {
    }

}
