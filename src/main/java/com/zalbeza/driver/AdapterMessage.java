/*
 * Lists ProductMessage items in a RecyclerView, one list_item_message row each with a date, a time
 * and the text. The holder finds the three text views once; onBindViewHolder fills them from the
 * item at the position, taking the date through its getter and the time and text from public
 * fields.
 */
package com.zalbeza.driver;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.R;

import java.util.List;

public class AdapterMessage extends RecyclerView.Adapter<AdapterMessage.MyViewHolder> {

    private Context context;
    /**
     * Held by reference and never replaced here; its size is the row count.
     */
    private List<ProductMessage> list ;

    public AdapterMessage(Context context, List<ProductMessage> list) {
        this.context = context;
        this.list = list;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout background ;
        TextView message_date;
        TextView message_time;
        TextView message_text;

        public MyViewHolder(View itemView) {
            super(itemView);
            message_date = (TextView) itemView.findViewById(R.id.message_date);
            message_time = (TextView) itemView.findViewById(R.id.message_time);
            message_text = (TextView) itemView.findViewById(R.id.messages_text);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_message, parent, false);
        // Each new holder is reused by the RecyclerView for other positions, so onBindViewHolder
        // must set every field each time.
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.message_date.setText(list.get(position).getMessage_date());
        holder.message_time.setText(list.get(position).message_time);
        holder.message_text.setText(list.get(position).message_text);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }


}
