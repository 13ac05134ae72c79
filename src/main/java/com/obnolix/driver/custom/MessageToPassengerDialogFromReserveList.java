/*
 * Shows the chat dialog for one reservation: it loads that reservation's messages and sends new
 * ones tagged with its id and a booking flag. The constructor stores the reservation id, builds
 * and sizes the views, titles the chat from the start time, disables sending and requests the
 * message list. Responses are told apart by identifier: "getReserveMsg" is the list load, and any
 * other value is the message text that onClick sent. Sends and receiveNewMsg append to the adapter
 * created from the list response. reserveId ties the list load, its retry and each send to the
 * same reservation.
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
import com.obnolix.driver.DataUtils.ReserveObject;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.adapter.MessagesAdapter;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageToPassengerDialogFromReserveList extends Dialog implements HttpHandler.HttpResponseInterface,View.OnClickListener, MessagesAdapter.MessageDialogInterface
{

    EditText msgEt;
    Context context;
    HttpHandler httpHandler;
    ListView messageListview;
    CardView parentCardView;
    ProgressBar sendProgressBar,getMsgProgressBar;
    ImageView sendMessageBtn,openDefMsgBtn;
    RelativeLayout messageParentLayout;
    /**
     * Null until a list response parses as a JSON array. While it is null, a successful send
     * reloads the list instead of appending.
     */
    MessagesAdapter messagesAdapter;
    /**
     * Reservation id as text, reused by the list load, the snackbar retry and every send.
     */
    String reserveId;
    TextView chatTitle;

    @Override
    public void setBudject(int budject) {

    }


    @Override
    public void dismiss()
    {
        super.dismiss();

    }

    /**
     * Multiplies dp by densityDpi / 160 and rounds; at 320 dpi, 15 dp becomes 30 px. It uses the
     * system display metrics.
     */
    public  int convertDpToPixel(float dp){

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }



    public MessageToPassengerDialogFromReserveList(Context c, ReserveObject reserveObject)
    {
        super(c);
        // Has to precede setContentView, since Android refuses feature requests once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages);

        // Read before any view setup because the list request at the end of the constructor needs
        // it.
        reserveId=""+reserveObject.getReserveId();

        context=c;

        // Set the Animation Style
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The style supplies the exit animation; the slide-in is started manually on the decor
        // view's first child.
        getWindow().getAttributes().windowAnimations = R.style.slideoutDialogAnimation;
        ViewGroup mContainer = (ViewGroup) getWindow().getDecorView();
        Animation mAnimation = AnimationUtils.loadAnimation(c, android.R.anim.slide_in_left);
        mContainer.getChildAt(0).startAnimation(mAnimation);

        setCancelable(true);

        // Both outcomes of each request go to this dialog's getHttpResponse or
        // getNullHttpResponse.
        httpHandler=new HttpHandler(context,this);

        chatTitle=(TextView)findViewById(R.id.chatTitle);
        messageParentLayout=(RelativeLayout)findViewById(R.id.messageParentLayout);
        parentCardView=(CardView)findViewById(R.id.parentCardView);
        sendMessageBtn=(ImageView) findViewById(R.id.sendMessageBtn);
        openDefMsgBtn=(ImageView)findViewById(R.id.openDefMsgBtn);
        sendProgressBar=(ProgressBar)findViewById(R.id.sendProgressBar);
        getMsgProgressBar =(ProgressBar)findViewById(R.id.getMsgProgressBar);

        msgEt=(EditText)findViewById(R.id.msgEt);

        // Both buttons share onClick, which branches on view id.
        sendMessageBtn.setOnClickListener(this);
        openDefMsgBtn.setOnClickListener(this);

        //设置dialog大小
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        int h = size.y;
        // The box is the screen width less 15 dp and half the screen height; a 720 x 1280 screen
        // at 320 dpi gives 690 x 640 px.
        ViewGroup.LayoutParams rl = messageParentLayout.getLayoutParams();
        rl.width=w-convertDpToPixel(15);
        rl.height=h/2;
        messageParentLayout.setLayoutParams(rl);
        messageListview=(ListView)findViewById(R.id.message_listview);
        // Rows stack from the bottom and the list auto-scrolls to new rows while it is at the end.
        messageListview.setStackFromBottom(true);
        messageListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // The start time must contain a space: the text before it and the text after it go on
        // either side of the hour label. With no space, parts has one element and parts[1] throws.
        String[] parts = reserveObject.getStart_time().split(" ");
        chatTitle.setText(context.getString(R.string.chat_whit_passenger)+" "+parts[0]+" "+context.getString(R.string.hour)+" "+parts[1]);
        sendMessageBtn.setClickable(false);//消息列表加载出来之前禁用send button
        // Requested only after every view the callbacks use is bound.
        httpHandler.getReserveMsgList(reserveId);
    }

    @Override
    public void getHttpResponse(String identifier, String jsonResponse) {

        try {
            // Only the list load carries this identifier; any other identifier is the trimmed
            // message text from onClick.
            if(identifier.equals("getReserveMsg"))
            {

                sendMessageBtn.setClickable(true);//获取信息页面加载好之后可以发信息了
                getMsgProgressBar.setVisibility(View.GONE);

                // validates that the response is a JSON array
                new JSONArray(jsonResponse);

                // Reached only if the array check passes. A non-array body jumps to the catch and
                // leaves messagesAdapter as it was.
                messagesAdapter = new MessagesAdapter(context, jsonResponse,this);
                messageListview.setAdapter(messagesAdapter);

                return;
            }

            // Send path: the button and progress bar are restored before the status is checked, so
            // they recover on any parseable reply.
            JSONObject response = new JSONObject(jsonResponse);
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            if(response.getString("status").equals("ok"))
            {
                msgEt.setText("");
                // The sent text is appended with false, the flag that receiveNewMsg sets to true
                // for incoming messages.
                if(messagesAdapter!=null)
                    messagesAdapter.addToList(identifier,false);
                else
                    httpHandler.getReserveMsgList(reserveId); //直接就发信息就是 没有加载界面之前则加载界面
            }
            else
            {
                // A reply without a "msg" key throws here and ends in the generic error toast.
                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // The identifier picks which busy state to undo: the list loader or the send button.
            if(identifier.equals("getReserveMsg")) {
                sendMessageBtn.setClickable(true);//获取信息页面加载好之后可以发信息了
                getMsgProgressBar.setVisibility(View.GONE);
            }
            else {
                sendProgressBar.setVisibility(View.GONE);
                sendMessageBtn.setVisibility(View.VISIBLE);
                sendMessageBtn.setClickable(true);
            }
            Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void getNullHttpResponse(String identifier) {
        // A list load with no reply gets a retry snackbar, while a failed send restores the button
        // and shows a toast.
        if(identifier.equals("getReserveMsg"))
        {
            sendMessageBtn.setClickable(true);//获取信息页面加载好之后可以发信息了
            getMsgProgressBar.setVisibility(View.GONE);
            showRefreshSnakeBar();
        }
        else {
            sendProgressBar.setVisibility(View.GONE);
            sendMessageBtn.setVisibility(View.VISIBLE);
            sendMessageBtn.setClickable(true);
            Toast.makeText(context, context.getString(R.string.check_internet_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The retry action reloads this reservation's messages; the indefinite bar stays until the
     * action is tapped.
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

                httpHandler.getReserveMsgList(reserveId);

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

        // Only the send button gets here, and empty or whitespace-only text is ignored.
        if(msgEt.getText().toString().trim().equals(""))
            return;

        // Every response path reverses this busy state.
        sendProgressBar.setVisibility(View.VISIBLE);
        sendMessageBtn.setVisibility(View.GONE);//发信息按钮变成progressbar
        sendMessageBtn.setClickable(false);//发信息过程中 防止点两次

        String username=SharedPreferencesManager.read("USERNAME","");
        String password=SharedPreferencesManager.read("PASSWORD","");

        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", username)
                .addFormDataPart("password", password)
                .addFormDataPart("action", "sendChatMsg")
                .addFormDataPart("trip_id", reserveId)
                .addFormDataPart("is_booking", "1")
                .addFormDataPart("msg", msgEt.getText().toString().trim()  )
                .build();

        // The trimmed text is also the request identifier, which is how the response handler knows
        // what to append.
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
     * A preset fills the input but is not sent. Returns true for the two handled items and false
     * for any other item.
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
     * Appends an incoming message flagged true, or drops it while no history has loaded.
     */
    public void receiveNewMsg(String msg)
    {
        if(messagesAdapter!=null)
            messagesAdapter.addToList(msg,true);
    }

}
