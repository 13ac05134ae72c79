/*
 * Backs a chat ListView with messages parsed from a JSON array. Each message becomes a
 * ChatMessageObject holding its body, the time part of created_at, its id and whether a passenger
 * sent it. getView inflates one of two bubble layouts by view type and fills in time, body and
 * avatar. The right bubble gets the driver's avatar URL, loaded through a Volley ImageLoader, and
 * the left bubble only the default image. After parsing and after each addToList, the number of
 * passenger messages is passed to MessageDialogInterface.setBudject.
 */
package com.zalbeza.driver.adapters;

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
import com.android.volley.toolbox.Volley;
import com.obnolix.driver.R;
import com.zalbeza.driver.ProductProperty;
import com.obnolix.driver.DataUtils.RoundedCornerNetworkImageView;
import com.zalbeza.driver.dataUtils.ChatMessageObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter {

	/**
	 * Static, so it holds the context of the most recently constructed adapter, shared by every
	 * instance.
	 */
	private static Context context;
	private LayoutInflater mInflater = null;
	private ArrayList<ChatMessageObject> messageList;
	/**
	 * Shared scratch field: getView assigns it on every call before using it.
	 */
	private ViewHolder holder;
    MessageDialogInterface messageDialogInterface;

    public interface MessageDialogInterface {
        void setBudject(int msgCount);
    }

    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;
	public MessagesAdapter(Context context, String messageListJson, MessageDialogInterface messageDialogInterface) {
        this.messageDialogInterface = messageDialogInterface;
		MessagesAdapter.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		messageList = new ArrayList<ChatMessageObject>();

        try {
            JSONArray jsonArray = new JSONArray(messageListJson);
            for(int i = 0; i< jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // created_at is split on spaces and element 1 is kept, so yyyy-MM-dd HH:mm:ss
                // gives HH:mm:ss; a nonzero sender_passenger_is marks a passenger.
                messageList.add(new ChatMessageObject(jsonObject.getString("msg"), jsonObject.getString("created_at").split(" ")[1], jsonObject.getString("id"), jsonObject.getInt("sender_passenger_is")!=0));

            }
        } catch (JSONException e) {
            // Parsing stops at the failing record, keeping earlier messages, and the count below
            // is still reported.
            e.printStackTrace();
        }
        messageDialogInterface.setBudject(getPassengersMsgCounts());
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // Holds at most 10 bitmaps and evicts the least recently used, since
                    // LruCache's default sizeOf counts each entry as 1.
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

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public ChatMessageObject getItem(int pos) {
		return messageList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row inflates the layout for its view type and stores a holder in its tag; a
		// recycled row reuses its holder, which matches the type because ListView hands back only
		// rows of the same view type.
		if (convertView == null) 
		{
			switch (getItemViewType(position)) 
			{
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
			}

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ChatMessageObject messageObj = messageList.get(position);
		
		switch (getItemViewType(position)) 
		{
		case 0:
			holder.rightbubble_time.setText(messageObj.getTime());
			holder.rightbubble_body.setText(messageObj.getBody());
            // Driver messages show ProductProperty.Driver.avatar; passenger messages pass null and
            // keep the default image.
            setDriverAvatar(ProductProperty.Driver.avatar, holder.right_bubble_avatar);
            break;

		case 1:
			holder.leftbubble_time.setText(messageObj.getTime());
			holder.leftbubble_body.setText(messageObj.getBody());
            setDriverAvatar(null, holder.left_bubble_avatar);
            break;
		}
		return convertView;
	}

	// Driver messages use the right bubble (0), passenger messages the left one (1).
	@Override
	public int getItemViewType(int position) {
		ChatMessageObject messageObj = messageList.get(position);
		if (!messageObj.isPassenger()) 
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void addToList(String messageBody,boolean isPassenger)
	{
		// Messages added locally get id "0" and the device's current time instead of a server
		// timestamp.
		messageList.add(new ChatMessageObject(messageBody, getCurrentTime(), "0", isPassenger));
		notifyDataSetChanged();
        messageDialogInterface.setBudject(getPassengersMsgCounts());
	}

	/**
	 * Counts the messages flagged as sent by a passenger; this is the value reported through
	 * setBudject.
	 */
	int getPassengersMsgCounts(){
	    int counter = 0;
        for (ChatMessageObject chatMessageObject: messageList) {
            if(chatMessageObject.isPassenger())
                counter++;
        }
        return counter;
    }

	String getCurrentTime() {
		Time now = new Time();
		now.setToNow();
		// The fields are not zero-padded, so 9 hours, 5 minutes and 3 seconds give 9:5:3.
		return now.hour+":"+now.minute+":"+now.second;
	}

	static class ViewHolder
	{
		TextView leftbubble_time,
		leftbubble_body,
		rightbubble_time,
		rightbubble_body;
        RoundedCornerNetworkImageView left_bubble_avatar;
        RoundedCornerNetworkImageView right_bubble_avatar;
	}

    /**
     * Sets the man_avatar default first, then loads from the URL only when it is non-null and
     * non-empty, so the default shows while loading or when there is no URL.
     */
    void setDriverAvatar(String avatar, RoundedCornerNetworkImageView asset) {
        asset.setDefaultImageResId(R.drawable.man_avatar);
        if (avatar != null && !avatar.equals(""))
            asset.setImageUrl(avatar, mImageLoader);
    }
}
