/*
 * Builds the rows of a support conversation from a JSON array: a title row with the subject, then
 * one bubble per message. The constructor reads subject and sections from the first element only,
 * adds the title row before that element's message, and keeps everything in one list shared by
 * getCount, getItem, getItemViewType and getView. Rows with operator_id 0 are the driver's and
 * appear on the right with the driver's avatar; other rows appear on the left with a fixed icon.
 * addToList and addTitleMsgToList append rows and refresh the list.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.obnolix.driver.DataUtils.ChatMessageObject;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportToSupportAdapter extends BaseAdapter {

    private static Context context;
    String driverAvatar;
    private LayoutInflater mInflater = null;

    private ArrayList<ChatMessageObject> messageList;
    /**
     * Reassigned on every getView call to the holder of the row currently being bound.
     */
    private ViewHolder holder;

    /**
     * Filled from the first JSON element; stays null if the array is empty or that element lacks
     * these keys.
     */
    public String subject;
    public String section;

    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;


    public ReportToSupportAdapter(Context context, String orderList) {
        this.context = context;
        this.driverAvatar = driverAvatar;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        messageList = new ArrayList<>();
        try {

            JSONArray jsonArray = new JSONArray(orderList);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jorder = jsonArray.getJSONObject(i);

                // Only the first element supplies subject and sections, and its title row is added
                // before its message, so a parsed conversation starts with the title at position
                // 0.
                if (i == 0) {
                    subject = jorder.getString("subject");
                    section = jorder.getString("sections");
                    addTitleMsgToList(subject);
                }
                // An operator_id of 0 makes the row a driver row (isPassenger true); any operator
                // id makes it a support row. The time keeps only the part after the first space of
                // created_at.
                ChatMessageObject message = new ChatMessageObject(
                        jorder.getString("msg"),
                        jorder.getString("created_at").split(" ")[1],
                        jorder.getString("id"),
                        jorder.getInt("operator_id") != 0 ? false : true);

                messageList.add(message);
            }
        } catch (JSONException e) {
            // A malformed element stops parsing there, keeping the title and any messages already
            // added.
            e.printStackTrace();
        }

        mRequestQueue = ObnolixApplication.getRequestQueue(context);

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // Counts entries rather than bytes, so up to 10 avatar bitmaps are kept per
                    // adapter.
                    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });

    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public ChatMessageObject getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Recycled views come back only for the same view type, so the tag's holder has the fields
        // this layout needs.
        if (convertView == null) {
            switch (getItemViewType(position)) {

                case 0:
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.right_chat_box, parent, false);
                    holder.rightbubble_time = (TextView) convertView.findViewById(R.id.rightbubble_time);
                    holder.rightbubble_body = (TextView) convertView.findViewById(R.id.rightbubble_body);
                    holder.right_bubble_avatar = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.right_bubble_avatar);
                    convertView.setTag(holder);

                    break;

                case 1:
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.left_chet_box, parent, false);
                    holder.leftbubble_time = (TextView) convertView.findViewById(R.id.leftbubble_time);
                    holder.leftbubble_body = (TextView) convertView.findViewById(R.id.leftbubble_body);
                    holder.left_bubble_avatar = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.left_bubble_avatar);

                    convertView.setTag(holder);
                    break;
                case 2:
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.title_chat_box, parent, false);
                    holder.titleTxt = (TextView) convertView.findViewById(R.id.titleTxt);

                    convertView.setTag(holder);
                    break;

            }
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        final ChatMessageObject dataProvider = getItem(position);

        switch (getItemViewType(position)) {

            case 0:

                holder.rightbubble_time.setText(dataProvider.getTime());
                holder.rightbubble_body.setText(dataProvider.getBody());
                setDriverAvatar(Driver.DriverInfo.avatar, holder.right_bubble_avatar);
                break;
            case 1:

                holder.leftbubble_time.setText(dataProvider.getTime());
                holder.leftbubble_body.setText(dataProvider.getBody());
                // Support rows show only a fixed default icon; no URL is loaded for them.
                holder.left_bubble_avatar.setDefaultImageResId(R.mipmap.notif);
                break;

            case 2:
                // Title rows show the subject through the body field; they have no time or avatar
                // view.
                holder.titleTxt.setText(dataProvider.getBody());

                break;

        }

        return convertView;
    }

    void setDriverAvatar(String url, RoundedCornerNetworkImageView imageView) {
        // Setting the default first keeps the plain avatar visible when the URL is null or empty.
        imageView.setDefaultImageResId(R.drawable.man_avatar);
        if (url != null) {
            if (!url.equals(""))
                imageView.setImageUrl(url, mImageLoader);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover types 0, 1 and 2 so each recycled row is reused only for its own layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        // The title row is stored as a passenger message without a time
        ChatMessageObject o = messageList.get(position);
        // The title row (passenger, null time) gives 2, a driver message with a time gives 0, and
        // an operator message gives 1; rows from addToList always carry a time, so they never
        // become titles.
        if (o.isPassenger() == true)
            return o.getTime() == null ? 2 : 0;
        else return 1;


    }

    static class ViewHolder {
        TextView leftbubble_time, rightbubble_time, titleTxt;
        TextView leftbubble_body, rightbubble_body;

        RoundedCornerNetworkImageView left_bubble_avatar, right_bubble_avatar;

    }

    public void addToList(String msgBody, boolean passengerReceivedIs) {
        // Local messages get id "0" and the current clock time, then the list is redrawn.
        messageList.add(new ChatMessageObject(msgBody, getCurrentTime(), "0", passengerReceivedIs));
        notifyDataSetChanged();
    }

    public void addTitleMsgToList(String titleMsgBody) {
        // Each call appends another title row after whatever is already in the list.
        messageList.add(new ChatMessageObject(titleMsgBody, null, "0", true));
        notifyDataSetChanged();
    }

    String getCurrentTime() {
        Time now = new Time();
        now.setToNow();
        // Not zero-padded: 9 h, 5 min, 7 s gives "9:5:7".
        return now.hour + ":" + now.minute + ":" + now.second;
    }


}
