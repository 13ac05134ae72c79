/*
 * Collects a title and an expiry time for a place at a given coordinate and posts them as a
 * favourite-trip request. insertPlace checks the time, locks the dialog and sends a multipart form
 * through HttpHandler, passing the trimmed title as the first argument of sendRequest.
 * getHttpResponse treats its action argument as that title: it saves the place locally when the
 * title is non-empty, dismisses and then calls placeInserted. Failures unlock the dialog and
 * report through snackbars. A null response shows a persistent retry bar whose flag hides other
 * messages until insertPlace clears it.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertPlaceCustomDialog extends Dialog implements HttpHandler.HttpResponseInterface{

    Context context;
    EditText placeTitleEt;
    Button insertBtn;
    ProgressBar progressBar;
    CardView parentCardView;
    /**
     * Called only after a successful insert, once this dialog has been dismissed.
     */
    InsertPlaceInterface dialogInterface;
    public interface InsertPlaceInterface{
        public  void placeInserted();
    }

    Spinner timeSp;
    /**
     * Minute values sent to the server, matched by index to the labels in timesArray, so both
     * lists must keep the same length and order. Position 0 pairs "0" with the expired_time label
     * and is rejected by insertPlace.
     */
    String[] timesStr = {"0","30","40","50","60","90","120","150","180"};
    ArrayList<String> timesArray = new ArrayList<>();
    /**
     * Sent as the location field, and used as the key when the place is saved locally.
     */
    String coordinate;
    HttpHandler httpHandler;
    public InsertPlaceCustomDialog(Context _context,InsertPlaceInterface _dialogInterface,String _coordinate,String title){
        super(_context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insert_place);
        context=_context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((ViewGroup)getWindow().getDecorView()).getChildAt(0).startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));

        coordinate=_coordinate;
        httpHandler=new HttpHandler(context,this);
        dialogInterface=_dialogInterface;
        placeTitleEt=(EditText)findViewById(R.id.placeTitleEt);
        insertBtn=(Button)findViewById(R.id.insertBtn);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        parentCardView=(CardView)findViewById(R.id.parentCardView);
        timeSp=(Spinner)findViewById(R.id.timeSp);
        timesArray.add(context.getString(R.string.expired_time));
        timesArray.add(context.getString(R.string.min1));
        timesArray.add(context.getString(R.string.min2));
        timesArray.add(context.getString(R.string.min3));
        timesArray.add(context.getString(R.string.min4));
        timesArray.add(context.getString(R.string.min5));
        timesArray.add(context.getString(R.string.min6));
        timesArray.add(context.getString(R.string.min7));
        timesArray.add(context.getString(R.string.min8));
        ArrayAdapter timesAdapter = new ArrayAdapter(context, R.layout.grey_spinner_item, timesArray);
        timeSp.setAdapter(timesAdapter);

        // A given title is fixed: it is shown and disabled, so the user cannot change what the
        // request carries.
        if (title != null){
            placeTitleEt.setText(title);
            placeTitleEt.setEnabled(false);
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        ViewGroup.LayoutParams params = parentCardView.getLayoutParams();
        // This dialog keeps only 20dp of margin. For example, 1080 - 60 = 1020 px at 480 dpi.
        params.width = (screenWidth - convertDpToPixel(20));
        parentCardView.setLayoutParams(params);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#19647e"), PorterDuff.Mode.SRC_IN);

        insertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertPlace();
            }
        });

        setCancelable(true);
        // Built once and reused by showRefreshSnakeBar. LENGTH_INDEFINITE keeps it up until
        // insertPlace or its own action dismisses it.
        internetSnackbar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        internetSnackbar.setActionTextColor(Color.YELLOW);
        TextView textView = (TextView)internetSnackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    public int convertDpToPixel(float dp){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    void insertPlace(){
        // A retry or a new tap first clears the connectivity bar and its flag.
        internetSnackbar.dismiss();
        isShowingInternetSnakeBar=false;

        // Position 0 is the placeholder label, so a real time must be picked before anything is
        // sent. The dialog stays unlocked in this case.
        if(timeSp.getSelectedItemPosition()==0){
            showSnakeBarMessage(context.getString(R.string.enter_favorite_time));
            return ;
        }

        // Locks back-key cancelling and the button while the request is pending. Every failure
        // path undoes these three steps, while success dismisses the dialog instead.
        setCancelable(false);
        progressBar.setVisibility(View.VISIBLE);
        insertBtn.setClickable(false);

        // Missing credentials are sent as empty strings, since "" is the default passed to read.
        String uname= SharedPreferencesManager.read("USERNAME","");
        String password=SharedPreferencesManager.read("PASSWORD","");


        // auto_accept is always sent as "1". expire_minutes maps the spinner choice to minutes, so
        // position 3, for example, sends "50".
        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", uname)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "requestNewFavoriteTrip")
                .addFormDataPart("location", coordinate)
                .addFormDataPart("expire_minutes", timesStr[timeSp.getSelectedItemPosition()])
                .addFormDataPart("auto_accept", "1")
                .addFormDataPart("title", placeTitleEt.getText().toString().trim())
                .build();
        // getHttpResponse reads its action argument as this trimmed title, so the same text
        // decides whether the place is saved locally.
        httpHandler.sendRequest(placeTitleEt.getText().toString().trim(), ConstantsURL.requestNewFavoriteTrip, formBody);

    }
    @Override
    public void getHttpResponse(String action, String response) {

        try { ;
            JSONObject object=new JSONObject(response);
            // Only the exact status "ok" counts as success. Any other status unlocks the dialog
            // and shows the server's msg.
            if (object.getString("status").equals("ok")){
                Toast.makeText(context,object.getString("msg"),Toast.LENGTH_SHORT).show();
                if (!action.trim().equals("")){ //if user has not filled the name dont save it on sharedPreferance
                    SharedPreferencesManager.addPlace(coordinate,action);
                }
                // The dialog is dismissed before placeInserted runs, so the listener sees it
                // already closed.
                dismiss();
                dialogInterface.placeInserted();
            }
            else{
                setCancelable(true);
                progressBar.setVisibility(View.INVISIBLE);
                insertBtn.setClickable(true);
                showSnakeBarMessage(object.getString("msg"));
            }

        } catch (JSONException e) {
            // Also reached for a body that is not a JSON object or that lacks status or msg.
            setCancelable(true);
            progressBar.setVisibility(View.INVISIBLE);
            insertBtn.setClickable(true);
            showSnakeBarMessage(context.getString(R.string.server_error_responding));
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        setCancelable(true);
        progressBar.setVisibility(View.INVISIBLE);
        insertBtn.setClickable(true);
        // No direct message is shown here. The retry bar sets the flag that hides later
        // showSnakeBarMessage calls until insertPlace clears it.
        showRefreshSnakeBar();
    }

    Snackbar internetSnackbar;
    /**
     * While this flag is true, showSnakeBarMessage shows nothing. insertPlace clears it with the bar.
     */
    Boolean isShowingInternetSnakeBar=false;
    /**
     * The retry action clears the flag and runs insertPlace again with the current spinner and
     * title values.
     */
    public void showRefreshSnakeBar(){
        isShowingInternetSnakeBar=true;
        internetSnackbar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowingInternetSnakeBar=false;
                insertPlace();
            }
        });
        internetSnackbar.show();
    }

    /**
     * Each call builds a fresh LENGTH_LONG snackbar with centred yellow text stretched to the full
     * width.
     */
    public void showSnakeBarMessage(String msg){
        if (!isShowingInternetSnakeBar){
            Snackbar snackbar= Snackbar.make(parentCardView,msg, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView snacktxt = (TextView) sbView.findViewById(R.id.snackbar_text);
            // Centring uses text alignment on API 23 and above, and gravity on older versions.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                snacktxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            else{
                snacktxt.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            snacktxt.setTextColor(Color.YELLOW);
            sbView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
            snackbar.show();
        }
    }

}
