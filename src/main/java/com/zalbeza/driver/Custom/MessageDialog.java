/*
 * Shows the chat between the driver and the server in a dialog, and lets the driver send typed or
 * canned messages. The constructor builds the UI, sizes it from the screen, and starts loading the
 * history at once. Every request goes through one HttpHandler with this dialog as callback;
 * getHttpResponse and getNullHttpResponse tell a history load from a send by the request key. A
 * history load uses the key "getmsg", while a send uses the message text itself as the key. The
 * messagesAdapter created by the first successful load is the shared state that decides whether
 * later messages are appended or the list is reloaded.
 */
package com.zalbeza.driver.Custom;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.zalbeza.driver.ConstantUrl;
import com.zalbeza.driver.HttpHandler;
import com.zalbeza.driver.adapters.MessagesAdapter;
import com.zalbeza.driver.dataUtils.ChatMessageObject;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog extends Dialog implements HttpHandler.HttpResponseInterface, View.OnClickListener,
        MessagesAdapter.MessageDialogInterface {

    MessageDialogInterface messageDialogInterface;
    Context context;
    CardView parentCardView,titleCardView;

    SharedPreferences userPref;

    HttpHandler httpHandler;


    ListView messageListview;
    private ArrayList<ChatMessageObject> messageList;

    /**
     * Stays null until the first history response parses; until then sends trigger a full reload
     * and incoming messages are dropped.
     */
    MessagesAdapter messagesAdapter;

    RelativeLayout messageParentLayout;

    ImageView sendMessageBtn,openDefMsgBtn;

    EditText msgEt;

    ProgressBar sendProgressBar,getMsgProgressBar;
    boolean registered=false;



    /*
     * Constructor
     */

    public MessageDialog(Context context,
                         MessageDialogInterface messageDialogInterface) {
        super(context);

        setContentView(R.layout.messages);


        this.messageDialogInterface = messageDialogInterface;
        this.context = context;

        // The transparent background lets only the layout's own cards show, not the default dialog
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations =R.style.slideoutDialogAnimation;

        ((ViewGroup) getWindow().getDecorView())
                .getChildAt(0)
                .startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));


        setCancelable(true);


        userPref=context.getSharedPreferences("userPref",Context.MODE_PRIVATE);
        httpHandler=new HttpHandler(context,this);


        messageParentLayout=(RelativeLayout)findViewById(R.id.messageParentLayout);
        parentCardView=(CardView)findViewById(R.id.parentCardView);
        titleCardView=(CardView)findViewById(R.id.titleCardView);
        sendMessageBtn=findViewById(R.id.sendMessageBtn);
        openDefMsgBtn=findViewById(R.id.openDefMsgBtn);
        sendProgressBar=findViewById(R.id.sendProgressBar);
        getMsgProgressBar=findViewById(R.id.getMsgProgressBar);
        msgEt=findViewById(R.id.msgEt);

        sendMessageBtn.setOnClickListener(this);
        openDefMsgBtn.setOnClickListener(this);


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        // Example: on a 1080 x 1920 screen at 480 dpi, this gives 1080 - 45 = 1035 px wide and 960
        // px tall.
        ViewGroup.LayoutParams layoutParams2 = messageParentLayout.getLayoutParams();
        layoutParams2.width = width-convertDpToPixel(15);
        layoutParams2.height = height/2;
        messageParentLayout.setLayoutParams(layoutParams2);


        //message list
        messageList=new ArrayList<ChatMessageObject>();
        messageListview=(ListView)findViewById(R.id.message_listview);

        // Together these keep the newest messages at the bottom and scroll new rows into view when
        // the list is already at its end.
        messageListview.setStackFromBottom(true);
        messageListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Needs userPref, httpHandler and the views, so it must stay after they are set up.
        getMsgList();

    }





    @Override
    public void setBudject(int msgCount) {
        // Forwards the count the adapter reports to the listener passed into the constructor.
        messageDialogInterface.setBudject(msgCount);
    }

    public interface MessageDialogInterface {
        public void setBudject(int msgCount);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }



    /**
     * Same conversion as in the call dialog: dp * densityDpi / 160, rounded to whole pixels.
     */
    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    void getMsgList() {
        // The send button is disabled while loading; the load response or failure handlers enable
        // it again.
        sendMessageBtn.setClickable(false);
        getMsgProgressBar.setVisibility(View.VISIBLE);
        // Sends the stored credentials with each request; if none are stored, empty strings are
        // posted.
        String tel = userPref.getString("USERNAME", "");
        String pass = userPref.getString("PASSWORD", "");

        RequestBody formBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("password", pass)
                .addFormDataPart("action", "getmsg")
                .build();
        // The "getmsg" key is what routes the reply to the history branch of the response
        // handlers.
        httpHandler.sendRequest("getmsg", ConstantUrl.DriverUrl, formBody);

    }


    @Override
    public void getHttpResponse(String requestAction, String json) {

        try {
            // Any other key is treated as the result of a send, because onClick uses the message
            // text as the key.
            if (requestAction.equals("getmsg")) {

                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);

                // Parsing as an array checks the reply's format; anything else falls into the
                // JSONException branch. The adapter then gets the raw string.
                JSONArray resultJsonArray = new JSONArray(json);

                    boolean hasData = false;
                    if (resultJsonArray.length() > 0) {
                        hasData = true;
                    }

                    // A fresh adapter replaces any earlier one, so a reload rebuilds the whole
                    // list.
                    messagesAdapter = new MessagesAdapter(context, json, this);
                    messageListview.setAdapter(messagesAdapter);


            } else {
                JSONObject jsonObject = new JSONObject(json);
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);

                // Only an "ok" status clears the input; otherwise the server's "msg" field is
                // shown and the typed text stays for another try.
                if (jsonObject.getString("status").equals("ok")) {

                    msgEt.setText("");
                    if(messagesAdapter!=null) {
                        // requestAction holds the sent text here, so the message is shown locally
                        // without fetching the history again.
                        messagesAdapter.addToList(requestAction, false);
                    }
                    else
                    {
                        getMsgList();
                    }

                }
                else
                {
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();

                }
            }
        } catch (JSONException e) {
            // Restores whichever control the failed request had disabled, so the UI never stays
            // locked after a bad reply.
            if (requestAction.equals("getmsg")) {

                sendMessageBtn.setClickable(true);
                getMsgProgressBar.setVisibility(View.GONE);
            }
            else
            {
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
            }

            Toast.makeText(context, context.getString(R.string.server_response_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }


    @Override
    public void getNullHttpResponse(String requestAction) {

        // A failed history load offers a retry bar, while a failed send only shows a toast.
        if (requestAction.equals("getmsg")) {
            sendMessageBtn.setClickable(true);
            getMsgProgressBar.setVisibility(View.GONE);
            showRefreshSnakeBar();

        } else {
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            Toast.makeText(context, context.getString(R.string.check_internet), Toast.LENGTH_LONG).show();
        }
    }

    public void showRefreshSnakeBar(){

            //snackbar
            final Snackbar snackbar;
            // LENGTH_INDEFINITE keeps the bar until its action is used or another bar replaces it;
            // it is anchored to parentCardView.
            snackbar = Snackbar.make(parentCardView, context.getString(R.string.check_internet), Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(Color.YELLOW);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.setAction(context.getString(R.string.try_repeat), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the same load again, which shows the progress bar and disables sending
                    // until the reply arrives.
                    getMsgList();
                }
            });


            snackbar.show();



    }

    @Override
    public void onClick(View v) {
        // Any click not from the canned-message button is taken as the send button, the only other
        // view given this listener.
        if(v.getId()==R.id.openDefMsgBtn)
        {
            showPopupMenu(v);
        }
        else
        {
            // Blank or whitespace-only input sends nothing.
            if(!msgEt.getText().toString().trim().equals("")) {


                // The progress bar takes the send button's place until a response handler swaps
                // them back.
                sendProgressBar.setVisibility(View.VISIBLE);
                sendMessageBtn.setVisibility(View.GONE);
                sendMessageBtn.setClickable(false);

                String tel = userPref.getString("USERNAME", "");
                String pass = userPref.getString("PASSWORD", "");

                RequestBody formBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", tel)
                        .addFormDataPart("password", pass)
                        .addFormDataPart("action", "sendmsg")
                        .addFormDataPart("msg", msgEt.getText().toString().trim())
                        .build();
                // The trimmed text is also the request key, and the response handler later appends
                // it to the list.
                httpHandler.sendRequest(msgEt.getText().toString().trim(), ConstantUrl.DriverUrl, formBody);


            }
        }
    }

    /**
     * Fills the input from a menu of canned messages; choosing one does not send it.
     */
    private void showPopupMenu(View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.default_msg_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new MenuItemClickListener());
        popup.show();
    }
    /**
     * Click listener for popup menu items
     */
    class MenuItemClickListener implements
            PopupMenu.OnMenuItemClickListener{

        public MenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                case R.id.def_msg1:
                    msgEt.setText(context.getString(R.string.def_msg1));
                    return true;
                case R.id.def_msg2:
                    msgEt.setText(context.getString(R.string.def_msg2));
                    return true;

                default:
            }
            // Returning false marks items other than the two canned messages as not handled.
            return false;
        }
    }

    /**
     * Called from outside the dialog with an incoming message; the true flag sets it apart from
     * the driver's own sent messages.
     */
    public void receiveNewMsg(String title)
    {
        // Messages arriving before the first history load finishes are not queued.
        if(messagesAdapter!=null)
        {
            messagesAdapter.addToList(title,true);
        }
    }
}
