/*
 * Turns a JSON array of chat messages into list rows, with driver messages as right-hand bubbles
 * and passenger messages as left-hand bubbles. The constructor parses the string once into
 * messageList, and getCount, getItem, getItemViewType and getView all read that same list, so
 * addToList only has to append and notify for a new row to appear. getView picks the layout from
 * getItemViewType, keeps the looked-up views in a holder stored as the row's tag, and loads the
 * driver's avatar through a Volley ImageLoader backed by a small in-memory cache.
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

public class ReportAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater = null;

    private ArrayList<ChatMessageObject> messageList;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it carries nothing
     * from one row to the next.
     */
    private MessagesAdapter.ViewHolder holder;

    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;

    public interface MessageDialogInterface{
        void setBudject(int budject);
    }


    public ReportAdapter(Context context, String orderList){
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        messageList = new ArrayList<>();
        try {

            JSONArray jsonArray = new JSONArray(orderList);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jorder = jsonArray.getJSONObject(i);
                // Only the text after the first space of created_at is kept, so "day 14:03:22"
                // shows as "14:03:22"; a sender_passenger_is of 0 marks a driver message and any
                // other value a passenger message.
                ChatMessageObject message = new ChatMessageObject(
                        jorder.getString("msg"),
                        jorder.getString("created_at").split(" ")[1],
                        jorder.getString("id"),
                        jorder.getInt("sender_passenger_is")==0?false:true);

                messageList.add(message);
            }
        } catch (JSONException e) {
            // A malformed element ends the loop there, but messages parsed before it stay in the
            // list and are still shown.
            e.printStackTrace();
        }

        mRequestQueue = ObnolixApplication.getRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // Without a sizeOf override the LruCache counts entries, so at most 10 bitmaps
                    // stay in memory for this adapter, least recently used evicted first.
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
        // Ids simply follow position; since rows are only appended, an existing row keeps its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A recycled convertView comes from the same view type as this position, so its tag
        // already holds the views looked up for that layout.
        if (convertView == null) {
            switch (getItemViewType(position)) {

                case 0:
                    holder = new MessagesAdapter.ViewHolder();
                    convertView = mInflater.inflate(R.layout.right_chat_box, parent, false);

                    holder.rightbubble_time = (TextView) convertView.findViewById(R.id.rightbubble_time);
                    holder.rightbubble_body = (TextView) convertView.findViewById(R.id.rightbubble_body);
                    holder.right_bubble_avatar = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.right_bubble_avatar);
                    convertView.setTag(holder);
                    break;

                case 1:
                    holder = new MessagesAdapter.ViewHolder();
                    convertView = mInflater.inflate(R.layout.left_chet_box, parent, false);
                    holder.leftbubble_time = (TextView) convertView.findViewById(R.id.leftbubble_time);
                    holder.leftbubble_body = (TextView) convertView.findViewById(R.id.leftbubble_body);
                    holder.left_bubble_avatar = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.left_bubble_avatar);
                    convertView.setTag(holder);
                    break;

            }
        } else {

            holder = (MessagesAdapter.ViewHolder) convertView.getTag();
        }

        final ChatMessageObject dataProvider = getItem(position);

        switch (getItemViewType(position)) {

            case 0:

                holder.rightbubble_time.setText(dataProvider.getTime());
                holder.rightbubble_body.setText(dataProvider.getBody());
                // Driver rows load the driver's avatar URL, while passenger rows pass null so only
                // the default image shows.
                setDriverAvatar(Driver.DriverInfo.avatar,holder.right_bubble_avatar);
                break;
            case 1:

                holder.leftbubble_time.setText(dataProvider.getTime());
                holder.leftbubble_body.setText(dataProvider.getBody());
                setDriverAvatar(null,holder.left_bubble_avatar);
                break;

        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0 and 1) so recycled rows are matched to
        // the layout they were inflated with.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // A passenger message gives 1, the left layout; a driver message gives 0, the right layout
        // with the driver's avatar.
        return messageList.get(position).isPassenger()==true?1:0;

    }

    static class ViewHolder {
        TextView leftbubble_time, rightbubble_time;
        TextView leftbubble_body, rightbubble_body;

        RoundedCornerNetworkImageView left_bubble_avatar, right_bubble_avatar;

    }

    public void addToList(String msgBody,boolean passengerRecivedIs){
        // Local messages get id "0" and the current clock time; notifying the list makes getView
        // draw the new last row.
        messageList.add(new ChatMessageObject(msgBody,getCurrentTime(),"0",passengerRecivedIs));
        notifyDataSetChanged();
    }
    int getPassengersMsgCounts(){

        int count = 0;
        // For three messages of which two come from the passenger, this returns 2; rows added
        // through addToList with true are counted too.
        for(ChatMessageObject o :messageList)
            if(o.isPassenger()==true)count++;

        return count;
    }

    String getCurrentTime(){
        Time now = new Time();
        now.setToNow();
        // Fields are not zero-padded, so 9 h, 5 min, 7 s gives "9:5:7", unlike the "14:03:22" form
        // taken from created_at.
        return now.hour+":"+now.minute+":"+now.second;
    }

    void setDriverAvatar(String url,RoundedCornerNetworkImageView imageView){
        // The default image is set first, so a null or empty URL still leaves the plain avatar
        // showing.
        imageView.setDefaultImageResId(R.drawable.man_avatar);
        if (url != null) {
            if(!url.equals(""))
                imageView.setImageUrl(url, mImageLoader);
        }
    }

}
