/*
 * Shows a chat dialog that loads the message history into a list and lets the user send typed or
 * preset messages through HttpHandler. The constructor builds and sizes the views, disables
 * sending and starts the list request. getHttpResponse and getNullHttpResponse tell the list load
 * from a send by request identifier: "getmsg" is the load, and any other value is the message text
 * itself. Sent and incoming messages are both appended to the adapter, which exists only after a
 * successful load. Send-button clickability and the two progress bars form the busy state, and
 * each response path resets it.
 */
package com.obnolix.driver.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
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
import com.obnolix.driver.DataUtils.ChatMessageObject;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.MessagesAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog extends Dialog implements HttpHandler.HttpResponseInterface,View.OnClickListener, MessagesAdapter.MessageDialogInterface
{

    EditText msgEt;
    Context context;
    HttpHandler httpHandler;
    ListView messageListview;
    CardView parentCardView;
    ProgressBar sendProgressBar,getMsgProgressBar;
    ImageView sendMessageBtn,openDefMsgBtn;
    private ArrayList<ChatMessageObject> messageList;
    RelativeLayout messageParentLayout;
    /**
     * Created only when the list response parses as a JSON array and stays null until then.
     * Whether it is null decides if a successful send is appended locally or triggers a full list
     * reload.
     */
    MessagesAdapter messagesAdapter;

    /**
     * Owner listener stored by the constructor and used only by setBudject.
     */
    MessageDialogInterface messageDialogInterface;

    /**
     * Passes the count reported by the adapter straight to the owner's listener. That listener
     * must be non-null by the time the adapter calls this.
     */
    @Override
    public  void setBudject(int budject)
    {
        messageDialogInterface.setBudject(budject);
    }

    public interface MessageDialogInterface
    {
         void setBudject(int budject);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline and rounds; at 480 dpi, 15 dp gives 15 * 3
     * = 45 px. It reads the system display metrics, not those of the dialog's context.
     */
    public  int convertDpToPixel(float dp){

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    public MessageDialog(Context c, MessageDialogInterface messageDialogInterface, String title)
    {
        super(c);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);


        this.messageDialogInterface=messageDialogInterface;

        context=c;

        // Set the Animation Style
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The exit animation comes from the window style, while the entry slide is started by hand
        // on the decor view's first child.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup mContainer = (ViewGroup) getWindow().getDecorView();
        Animation mAnimation = AnimationUtils.loadAnimation(c, android.R.anim.slide_in_left);
        mContainer.getChildAt(0).startAnimation(mAnimation);

        setCancelable(true);

        // This dialog is the callback, so every request made below reports back through
        // getHttpResponse or getNullHttpResponse.
        httpHandler=new HttpHandler(context,this);

        messageParentLayout=(RelativeLayout)findViewById(R.id.messageParentLayout);
        parentCardView=(CardView)findViewById(R.id.parentCardView);
        sendMessageBtn=(ImageView) findViewById(R.id.sendMessageBtn);
        openDefMsgBtn=(ImageView)findViewById(R.id.openDefMsgBtn);
        sendProgressBar=(ProgressBar)findViewById(R.id.sendProgressBar);
        getMsgProgressBar =(ProgressBar)findViewById(R.id.getMsgProgressBar);

        msgEt=(EditText)findViewById(R.id.msgEt);

        TextView chatTitle=(TextView)findViewById(R.id.chatTitle);

        // Both buttons share onClick, which tells them apart by view id.
        sendMessageBtn.setOnClickListener(this);
        openDefMsgBtn.setOnClickListener(this);

        //设置dialog大小
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;

        // Width is the screen width minus 15 dp and height is half the screen; a 1080 x 1920
        // screen at 480 dpi gives 1035 x 960 px.
        ViewGroup.LayoutParams rl = messageParentLayout.getLayoutParams();
        rl.width=w-convertDpToPixel(15);
        rl.height=h/2;
        messageParentLayout.setLayoutParams(rl);

        messageList = new ArrayList<ChatMessageObject>();
        messageListview=(ListView)findViewById(R.id.message_listview);
        // Rows fill from the bottom, and the list follows new rows when it is already scrolled to
        // the end, like a chat transcript.
        messageListview.setStackFromBottom(true);
        messageListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);


        chatTitle.setText(title);

        sendMessageBtn.setClickable(false);//消息列表加载出来之前禁用send button

        // Started last, after every view that the response callbacks touch has been assigned.
        httpHandler.getMsgList();
    }

    @Override
    public void getHttpResponse(String identifier, String jsonResponse) {

        try {
            // Only the list load uses this identifier; any other identifier is the trimmed text
            // that onClick passed to sendRequest.
            if(identifier.equals("getmsg"))
            {
                sendMessageBtn.setClickable(true);//获取信息页面加载好之后可以发信息了
                getMsgProgressBar.setVisibility(View.GONE);


                // validates that the response is a JSON array
                new JSONArray(jsonResponse);

                // Reached only if the array parse above succeeds. A non-array body throws into the
                // catch and leaves messagesAdapter unchanged.
                messagesAdapter = new MessagesAdapter(context, jsonResponse,this);
                messageListview.setAdapter(messagesAdapter);

                return;
            }

            // Send path: the busy state is cleared before the status is read, so the button
            // returns whether or not the server accepted the message.
            JSONObject response = new JSONObject(jsonResponse);
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            if(response.getString("status").equals("ok"))
            {
                msgEt.setText("");
                // The identifier is the sent text and is added with false, while receiveNewMsg
                // passes true for incoming messages.
                if(messagesAdapter!=null)
                    messagesAdapter.addToList(identifier,false);
                else
                    httpHandler.getMsgList(); //直接就发信息就是 没有加载界面之前则加载界面
            }
            else
            {
                // Shows the server's own "msg" text; if that key is missing, getString throws and
                // the generic server-error toast appears instead.
                Toast.makeText(context, response.getString("msg"),
                        Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Resets whichever busy state the failed request had set, chosen by the same
            // identifier test, before showing the generic toast.
            if(identifier.equals("getmsg")) {
                sendMessageBtn.setClickable(true);//获取信息页面加载好之后可以发信息了
                getMsgProgressBar.setVisibility(View.GONE);
            }
            else {
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
            }
            Toast.makeText(context, context.getString(R.string.server_error_responding),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String identifier) {
        // With no usable reply, a failed list load offers a retry bar, while a failed send only
        // restores the button and shows a toast.
        if(identifier.equals("getmsg"))
        {
            sendMessageBtn.setClickable(true);//获取信息页面加载好之后可以发信息了
            getMsgProgressBar.setVisibility(View.GONE);
            showRefreshSnakeBar();
        }
        else {
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            Toast.makeText(context, context.getString(R.string.check_internet_access),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The indefinite snackbar stays on the card until its action is tapped, and the action reruns
     * the list request.
     */
    public void showRefreshSnakeBar()
    {
        Snackbar snackbar = Snackbar.make(parentCardView, context.getString(R.string.check_internet_access), Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.YELLOW);

        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.setAction(context.getString(R.string.try_again_str), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                httpHandler.getMsgList();

            }
        });
        snackbar.show();
    }

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.openDefMsgBtn)//下拉菜单打开预设信息
        {
            //点击按钮的时候会弹出一个popupmenu
            showPopupMenu(v);
            return;
        }

        // Reached only for the send button; blank or whitespace-only input sends nothing and
        // leaves the button unchanged.
        if(msgEt.getText().toString().trim().equals(""))
            return;

        // Each response path, success or failure, undoes the busy state set here.
        sendProgressBar.setVisibility(View.VISIBLE);
        sendMessageBtn.setVisibility(View.GONE);//发信息按钮变成progressbar
        sendMessageBtn.setClickable(false);//发信息过程中 防止点两次

        // Stored credentials, defaulting to empty strings, are sent in the form with every
        // message.
        String username=SharedPreferencesManager.read("USERNAME","");
        String password=SharedPreferencesManager.read("PASSWORD","");

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "sendChatMsg")
                .addFormDataPart("msg", msgEt.getText().toString().trim()  )
                .build();

        // The trimmed text doubles as the request identifier, so the response handler can append
        // exactly what was sent.
        httpHandler.sendRequest(msgEt.getText().toString().trim(), ConstantsURL.sendChatMessage, body);
    }

    private void showPopupMenu(View view) {//预设信息
        // view代表的是PopupMenu所依附的view
        PopupMenu popupMenu = new PopupMenu(context, view);
        // 获取布局文件
        popupMenu.getMenuInflater().inflate(R.menu.default_msg_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
        popupMenu.show();
    }

    /**
     * Copies the chosen preset into the input without sending it. Returns true when the item is
     * handled and false for any other item.
     */
    class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.def_msg1:
                    msgEt.setText(context.getString(R.string.def_msg1));
                    break;
                case R.id.def_msg2:
                    msgEt.setText(context.getString(R.string.def_msg2));
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Adds an incoming message flagged true. It is dropped if the history has not loaded yet,
     * because no adapter exists then.
     */
    public void receiveNewMsg(String msg)
    {
        if(messagesAdapter!=null)
            messagesAdapter.addToList(msg,true);
    }

}
