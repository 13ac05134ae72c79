/*
 * A chat-style dialog for reporting a trip to support. If msgCount is "0", show walks the driver
 * through one or two ListDialogs to pick a topic. That fills section and subject and seeds the
 * adapter with a title message. Otherwise it fetches the existing report thread over HTTP and
 * takes section and subject from the adapter that parses the reply. HttpHandler reports back
 * through getHttpResponse or getNullHttpResponse with an action string: "getmsg" for the fetch,
 * and the sent text itself for a message. That is how a successful send knows which text to append
 * to the list.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.ReportToSupportAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportToSupportDialog extends Dialog implements HttpHandler.HttpResponseInterface,View.OnClickListener{
    CardView parentCardView;
    ProgressBar sendProgressBar,getMsgProgressBar;
    ImageView openDefMsgBtn;
    ImageView sendMessageBtn;
    Context context;
    HttpHandler httpHandler;
    RelativeLayout messageParentLayout;
    TextView chatTitle;
    String transitId;
    EditText msgEt;
    ListView messageListview;
    ReportToSupportAdapter reportToSupportAdapter;
    /**
     * Set to true only after a topic is picked in openListDialog; getMsgList never sets it, so the
     * fetch path runs again on every show.
     */
    boolean dialogLoaded=false;
    String msgCount;
    /**
     * section is "N,0" for top-level topic N (1-based), or "1,M" for sub topic M under the first
     * topic; both are sent with every message.
     */
    String section,subject;

    public ReportToSupportDialog(Context context,String transitId,String msgCount) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);
        this.msgCount=msgCount;
        this.transitId=transitId;
        this.context = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup dlgContainer = (ViewGroup)getWindow().getDecorView();
        Animation slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        dlgContainer.getChildAt(0).startAnimation(slideIn);
        setCancelable(true);

        // The dialog is its own callback, so every request made through this handler is answered
        // in getHttpResponse or getNullHttpResponse.
        httpHandler=new HttpHandler(context,ReportToSupportDialog.this);

        openDefMsgBtn=(ImageView)findViewById(R.id.openDefMsgBtn);
        openDefMsgBtn.setVisibility(View.GONE);

        parentCardView = (CardView)findViewById(R.id.parentCardView);
        sendMessageBtn = (ImageView)findViewById(R.id.sendMessageBtn);
        sendProgressBar = (ProgressBar)findViewById(R.id.sendProgressBar);
        getMsgProgressBar = (ProgressBar)findViewById(R.id.getMsgProgressBar);
        messageParentLayout = (RelativeLayout) findViewById(R.id.messageParentLayout);
        chatTitle = (TextView) findViewById(R.id.chatTitle);
        msgEt = (EditText) findViewById(R.id.msgEt);
        sendMessageBtn.setOnClickListener(this);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int screenWidth=point.x;
        int screenHeight=point.y;

        ViewGroup.LayoutParams layoutParams = messageParentLayout.getLayoutParams();
        layoutParams.width = screenWidth -convertDpToPixel(15);
        // The message area takes half the screen height; for example, a 1920px tall screen gives
        // 960px.
        layoutParams.height = screenHeight/2;
        messageParentLayout.setLayoutParams(layoutParams);

        messageListview = (ListView) findViewById(R.id.message_listview);
        // Stacking from the bottom with normal transcript mode keeps the newest message in view
        // and scrolls to appended items while the list is at its end.
        messageListview.setStackFromBottom(true);
        messageListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatTitle.setText(context.getString(R.string.report_header));
    }

    @Override
    public void show(){
        super.show();
        // The count is compared as a string: "0" means no report exists yet, so the driver must
        // choose a topic before writing.
        if(msgCount.equals("0")) {
            if (!dialogLoaded)
                openListDialog();
        }else{
            if(!dialogLoaded)
                getMsgList();
        }
    }

    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
    }

    void openListDialog(){

        // The adapter starts from an empty JSON array, so the list has an adapter and
        // receiveNewMsg works before any topic is chosen.
        reportToSupportAdapter=new ReportToSupportAdapter(context,"[]");
        messageListview.setAdapter(reportToSupportAdapter);
        final TypedArray items = context.getResources().obtainTypedArray(R.array.report_title_array);
        final TypedArray itemsSubject = context.getResources().obtainTypedArray(R.array.report_subject_array);
        // items (titles) and itemsSubject (opening texts) are parallel arrays read at the same
        // index.
        final ListDialog listDialog=new ListDialog(context, items);
        listDialog.setSelectedListInterface(new ListDialog.selectedListInterface() {
            @Override
            public void selectedRow(long position) {
                // Only the first topic has sub topics; it replaces this list with a second
                // ListDialog built from the sub arrays.
                if(position==0){
                    // the first topic opens a list of sub topics
                    listDialog.shouldRevokeinterfaceDismiss=false;
                    listDialog.dismiss();
                    final TypedArray items = context.getResources().obtainTypedArray(R.array.sub_report_title_1_array);
                    final TypedArray itemsSubject = context.getResources().obtainTypedArray(R.array.sub_report_subject_1_array);
                    final ListDialog listDialog=new ListDialog(context, items);
                    listDialog.setSelectedListInterface(new ListDialog.selectedListInterface() {
                        @Override
                        public void selectedRow(long position) {
                            if(reportToSupportAdapter!=null) {
                                // Example: choosing the third sub topic (position 2) gives section
                                // "1,3".
                                section= "1,"+(1+position);
                                // The title text becomes the subject field sent to the server,
                                // while the matching entry of the subject array is shown as the
                                // first chat line.
                                subject=""+items.getText((int)position);
                                reportToSupportAdapter.addTitleMsgToList(""+itemsSubject.getText((int)position));
                                dialogLoaded = true;
                            }
                            listDialog.shouldRevokeinterfaceDismiss=false;
                            listDialog.dismiss();
                        }

                        @Override
                        public void dialogDismissed() {
                            // Dismissing this list from the callback closes the whole report
                            // dialog too.
                            dismiss();
                        }
                    });
                    listDialog.show();

                }else {
                    if(reportToSupportAdapter!=null) {
                        // Example: choosing the third top-level topic (position 2) gives section
                        // "3,0".
                        section= (1+position)+",0";
                        subject=""+items.getText((int)position);
                        reportToSupportAdapter.addTitleMsgToList(""+itemsSubject.getText((int)position));
                        dialogLoaded = true;
                    }
                    listDialog.shouldRevokeinterfaceDismiss=false;
                    listDialog.dismiss();
                }
            }

            @Override
            public void dialogDismissed() {
                dismiss();
            }
        });
        listDialog.show();
    }

    void getMsgList(){
        // Sending is disabled until the fetch answers, because section and subject come from the
        // fetched thread.
        sendMessageBtn.setClickable(false);
        getMsgProgressBar.setVisibility(View.VISIBLE);
        String username=SharedPreferencesManager.read("USERNAME", "");
        String password=SharedPreferencesManager.read("PASSWORD", "");
        // Credentials come from SharedPreferencesManager, with empty strings when unset.
        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "gettripreport")
                .addFormDataPart("trip_id",transitId)
                .build();
        httpHandler.sendRequest("getmsg", ConstantsURL.getTripReport, formBody);
    }
    @Override
    public void getHttpResponse(String action, String response) {
        try {
            if(action.equals("getmsg")) {
                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);
                // The raw response goes to the adapter, which parses it and exposes the thread's
                // subject and section for later sends.
                reportToSupportAdapter=new ReportToSupportAdapter(context,response);
                messageListview.setAdapter(reportToSupportAdapter);
                subject=reportToSupportAdapter.subject;
                section=reportToSupportAdapter.section;

            }else {
                // any other action is the text of a sent message
                JSONObject responseObj=new JSONObject(response);
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
                // On "ok" the field is cleared and the action, which is the sent text, is appended
                // as the driver's own message (true); any other status shows the server's msg.
                if (responseObj.getString("status").equals("ok")) {
                    msgEt.setText("");
                    if(reportToSupportAdapter!=null)
                        reportToSupportAdapter.addToList(action,true);

                } else {
                    Toast.makeText(context, responseObj.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }

        } catch (JSONException e1) {
            if(action.equals("getmsg")) {
                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);

            }else{
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
            }
            Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e1.printStackTrace();
        }

    }

    @Override
    public void getNullHttpResponse(String action) {
        // When a fetch gets no response, an indefinite snackbar offers a retry; when a send gets
        // none, the controls are restored and a connectivity toast is shown.
        if(action.equals("getmsg")) {
            sendMessageBtn.setClickable(true);
            getMsgProgressBar.setVisibility(View.GONE);
            showRefreshSnakeBar();

        }else{
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            Toast.makeText(context, context.getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
        }
    }
    public void showRefreshSnakeBar(){
        // LENGTH_INDEFINITE keeps the message up until the driver acts; Retry calls getMsgList
        // again, which shows the progress bar once more.
        Snackbar snackbar=Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.YELLOW);
        ((TextView) (snackbar.getView()).findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.setAction(context.getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMsgList();
            }
        });
        snackbar.show();
    }
    @Override
    public void onClick(View v) {
        // Blank input is ignored; section and subject are passed as they stand, null if neither a
        // topic pick nor a fetch has filled them.
        if(!msgEt.getText().toString().trim().equals(""))
            sendMsg(section,subject,msgEt.getText().toString().trim());
    }

    void sendMsg(String section,String subject,String msg){
        sendProgressBar.setVisibility(View.VISIBLE);
        sendMessageBtn.setVisibility(View.GONE);
        sendMessageBtn.setClickable(false);
        String username=SharedPreferencesManager.read("USERNAME", "");
        String password=SharedPreferencesManager.read("PASSWORD", "");
        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("trip_id",transitId)
                .addFormDataPart("subject", subject)
                .addFormDataPart("section", section)
                .addFormDataPart("msg", msg)
                .addFormDataPart("action", "reportthistrip")
                .build();
        // The action key is the trimmed field text read again here, which equals msg when called
        // from onClick; getHttpResponse appends this key on success.
        httpHandler.sendRequest(msgEt.getText().toString().trim(), ConstantsURL.reportThisTrip, formBody);
    }

    /**
     * Incoming messages are appended as not the driver's own (false), and are dropped while no
     * adapter exists yet.
     */
    public void receiveNewMsg(String desc){
        if(reportToSupportAdapter!=null)
        reportToSupportAdapter.addToList(desc,false);
    }
}
