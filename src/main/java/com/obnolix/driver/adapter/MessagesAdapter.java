/*
 * Drives a chat list in which passenger messages sit on the left and driver messages on the right.
 * The constructor parses a JSON array string into ChatMessageObjects, reports the count of
 * passenger messages through setBudject, and builds a Volley ImageLoader with a small in-memory
 * bitmap cache for the avatars. getItemViewType picks the row layout, getView inflates or reuses a
 * row of that type and fills its time, body and avatar, and addToList appends a live message
 * stamped with the clock time and reports the count again.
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

public class MessagesAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    /**
     * One holder field shared by all rows; getView overwrites it on each call before using it.
     */
    private ViewHolder holder;
    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;
    private Context context;
    private ArrayList<ChatMessageObject> messageList;

    public interface MessageDialogInterface {
        /**
         * Receives the number of passenger messages, after the constructor's initial parse and
         * again after each addToList.
         */
        void setBudject(int passengersMessagesCounts);
    }

    MessageDialogInterface messageDialogInterface;

    /**
     * str must be JSON array text; a parse error keeps the messages read so far, and the count is
     * still reported.
     */
    public MessagesAdapter(Context context, String str, MessageDialogInterface messageDialogInterface) {
        this.messageDialogInterface = messageDialogInterface;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageList = new ArrayList<ChatMessageObject>();

        try {
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The time is the second space-separated token of created_at, so "A B" yields "B";
                // any non-zero sender_passenger_is marks a passenger message.
                messageList.add(new ChatMessageObject(jsonObject.getString("msg"), jsonObject.getString("created_at").split(" ")[1], jsonObject.getString("id"), jsonObject.getInt("sender_passenger_is") == 0 ? false : true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        messageDialogInterface.setBudject(getPassengersMsgCounts());

        mRequestQueue = ObnolixApplication.getRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // With LruCache's default size of one per entry, at most 10 bitmaps are held and the
            // least recently used is evicted first.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
    }

    static class ViewHolder {
        //Right Chat Row
        TextView rightbubble_time, rightbubble_body;
        RoundedCornerNetworkImageView right_bubble_avatar;
        //Left Chat Row
        RoundedCornerNetworkImageView left_bubble_avatar;
        TextView leftbubble_time, leftbubble_body;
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
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the ListView only passes back a
        // recycled row of the same type.
        return 2;
    }

    // Passenger messages use the left row (1), driver messages the right row (0)
    @Override
    public int getItemViewType(int position) {
        if (messageList.get(position).isPassenger()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only the fields for this row's side are set; because recycling keeps to one view
            // type, the tagged holder always has the fields the bind step below uses.
            switch (getItemViewType(position)) {
                case 0:// <<<RIGHT>>>
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.right_chat_box, parent, false);
                    holder.rightbubble_time = (TextView) convertView.findViewById(R.id.rightbubble_time);
                    holder.rightbubble_body = (TextView) convertView.findViewById(R.id.rightbubble_body);
                    holder.right_bubble_avatar = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.right_bubble_avatar);
                    convertView.setTag(holder);
                    break;
                case 1:// <<<LEFT>>>
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.left_chet_box, parent, false);
                    holder.leftbubble_time = (TextView) convertView.findViewById(R.id.leftbubble_time);
                    holder.leftbubble_body = (TextView) convertView.findViewById(R.id.leftbubble_body);
                    holder.left_bubble_avatar = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.left_bubble_avatar);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatMessageObject item = messageList.get(position);
        switch (getItemViewType(position)) {
            case 0:// <<<RIGHT>>>
                holder.rightbubble_time.setText(item.getTime());
                holder.rightbubble_body.setText(item.getBody());
                // Driver rows load the avatar URL held in Driver.DriverInfo; passenger rows pass
                // null and so keep only the default image.
                setDriverAvatar(Driver.DriverInfo.avatar, holder.right_bubble_avatar);
                break;
            case 1:// <<<LEFT>>>
                holder.leftbubble_time.setText(item.getTime());
                holder.leftbubble_body.setText(item.getBody());
                setDriverAvatar(null, holder.left_bubble_avatar);
                break;
        }
        return convertView;
    }

    /**
     * isLeft becomes the passenger flag, so true puts the row on the left and adds to the reported
     * count; the id is always "0".
     */
    public void addToList(String str, boolean isLeft) {
        messageList.add(new ChatMessageObject(str, getCurrentTime(), "0", isLeft));
        notifyDataSetChanged();
        messageDialogInterface.setBudject(getPassengersMsgCounts());
    }

    int getPassengersMsgCounts() {
        int cnt = 0;
        for (ChatMessageObject object : messageList)
            if (object.isPassenger())
                cnt++;
        return cnt;
    }

    /**
     * Fields are not zero-padded: at 9:05:03 this returns "9:5:3".
     */
    String getCurrentTime() {
        Time today = new Time();
        today.setToNow();
        return today.hour + ":" + today.minute + ":" + today.second;
    }


    void setDriverAvatar(String avatar, RoundedCornerNetworkImageView roundedCornerNetworkImageView) {
        // The default image is set first, so a null or empty avatar still shows man_avatar.
        roundedCornerNetworkImageView.setDefaultImageResId(R.drawable.man_avatar);
        if (avatar != null && !avatar.equals("")) {
            roundedCornerNetworkImageView.setImageUrl(avatar, mImageLoader);
        }
    }
}
