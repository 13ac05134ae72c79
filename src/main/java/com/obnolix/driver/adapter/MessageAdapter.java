/*
 * Shows a list of text messages in a RecyclerView. notifyData parses a JSON array whose objects
 * carry id, body and updated_at, appends a MessageObject for each, tells the host through the
 * callback whether the list is empty, then redraws. Each row shows the message body plus the time
 * and date that MessageObject gives back.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.MessageObject;
import com.obnolix.driver.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private List<MessageObject> list;
    private Context context;

    public interface ShowMessagesEmptyViewInterface {
        void showMessagesEmptyView(boolean isEmpy);
    }

    ShowMessagesEmptyViewInterface showMessagesEmptyViewInterface;

    /**
     * Unlike the invite adapter, nothing is reported here; the host hears about emptiness only
     * once notifyData runs.
     */
    public MessageAdapter(Context context, List<MessageObject> list, ShowMessagesEmptyViewInterface showMessagesEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.showMessagesEmptyViewInterface = showMessagesEmptyViewInterface;
    }

    /**
     * Appends and never clears, so calling twice with the same array lists every message twice;
     * the list given to the constructor must accept add().
     */
    public void notifyData(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A missing key throws JSONException and ends the loop: entries already added
                // stay, and the empty-view callback is skipped.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MessageObject object = new MessageObject(jsonObject.getString("id"), jsonObject.getString("body"), jsonObject.getString("updated_at"));
                list.add(object);
            }
            if (list.size() > 0)
                showMessagesEmptyViewInterface.showMessagesEmptyView(false);
            else
                showMessagesEmptyViewInterface.showMessagesEmptyView(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try block so the rows are redrawn even when parsing stopped part way.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView msgTxt, dateTxt, timeTxt;

        public ViewHolder(View itemView) {
            super(itemView);
            msgTxt = (TextView) itemView.findViewById(R.id.msgTxt);
            dateTxt = (TextView) itemView.findViewById(R.id.dateTxt);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTxt);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.msgTxt.setText(list.get(position).getBody());
        holder.timeTxt.setText(list.get(position).getUpdated_time());
        holder.dateTxt.setText(list.get(position).getUpdated_date());

    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
