/*
 * Shows a list of ProductTurnOver records in a RecyclerView, one inflated list_item_turnover row
 * per record. The adapter keeps the list it was given, not a copy, so the row count and contents
 * follow that list, and whoever changes it must notify the adapter. onCreateViewHolder inflates a
 * row and its holder looks the views up once; after that, onBindViewHolder only copies five text
 * values from the record at the given position.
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

public class AdapterTurnOver extends RecyclerView.Adapter<AdapterTurnOver.MyViewHolder> {


    private Context context;
    private List<ProductTurnOver> list;

    public AdapterTurnOver(Context context, List<ProductTurnOver> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row layout params from the
        // RecyclerView, and leaves attaching the row to the RecyclerView itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_turnover, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.turnover_date.setText(list.get(position).getTurnover_date());
        holder.turnover_time.setText(list.get(position).getTurnover_time());
        holder.turnover_pay.setText(list.get(position).getTurnover_pay());
        holder.turnover_your_share.setText(list.get(position).getTurnover_your_share());
        holder.turnover_code_travels.setText(list.get(position).getTurnover_code_travels());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView turnover_date, turnover_time, turnover_pay, turnover_your_share, turnover_code_travels;
        LinearLayout background;

        public MyViewHolder(View itemView) {
            super(itemView);

            // Views are found once per holder, so rebinding a recycled row does no lookups.
            turnover_date = (TextView) itemView.findViewById(R.id.turnover_date);
            turnover_time = (TextView) itemView.findViewById(R.id.turnover_time);
            turnover_pay = (TextView) itemView.findViewById(R.id.turnover_pay);
            turnover_your_share = (TextView) itemView.findViewById(R.id.turnover_your_share);
            turnover_code_travels = (TextView) itemView.findViewById(R.id.turnover_code_travels);
            background = (LinearLayout) itemView.findViewById(R.id.turnover_background);
        }
    }
}
