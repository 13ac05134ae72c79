/*
 * Feeds a RecyclerView with one row per ProductCeckOut, showing its tracking number, price and
 * date. onCreateViewHolder inflates list_item_chekout and the holder looks up its views once, so
 * onBindViewHolder only copies the three public fields of the item at the given position into
 * them.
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

public class AdapterChekOut extends RecyclerView.Adapter<AdapterChekOut.MyViewHolder> {
    private Context context ;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so it
     * must not be null.
     */
    private List<ProductCeckOut> list ;
    public AdapterChekOut(Context context, List<ProductCeckOut> list ){
        this.context = context ;
        this.list = list ;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView num_tracking ;
        TextView price ;
        TextView date ;
        LinearLayout  background ;
        public MyViewHolder(View itemView) {
            super(itemView);
            num_tracking = (TextView) itemView.findViewById(R.id.checkout_num_tracking);
            price = (TextView) itemView.findViewById(R.id.checkout_price);
            date = (TextView) itemView.findViewById(R.id.checkout_date);
            background = (LinearLayout) itemView.findViewById(R.id.checkout_background);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the RecyclerView, not the inflater, adds the row to parent,
        // while parent still supplies the layout params.
        View view = inflater.inflate(R.layout.list_item_chekout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.num_tracking.setText(list.get(position).num_tracking);
        holder.price.setText(list.get(position).price);
        holder.date.setText(list.get(position).date);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }




}
