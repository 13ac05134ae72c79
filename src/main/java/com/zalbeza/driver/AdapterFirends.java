/*
 * Shows a RecyclerView list of ProductFirends rows, each with a name, travel figures, commission
 * figures and an identity string. The adapter keeps one list reference: onCreateViewHolder
 * inflates list_item_firends, the holder looks up six text views once, and onBindViewHolder copies
 * the six getter values of the item at the position into them. refreshList swaps in a new list and
 * redraws every row.
 */
package com.zalbeza.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.R;

import java.util.List;

public class AdapterFirends extends RecyclerView.Adapter<AdapterFirends.MyViewHolder> {

    private Context context;
    private List<ProductFirends> list;

    public AdapterFirends(Context context, List<ProductFirends> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Replaces the list reference rather than merging into it; notifyDataSetChanged then makes the
     * RecyclerView call getItemCount again and rebind all visible rows, without per-row
     * animations.
     */
    public void refreshList(List<ProductFirends> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView final_travel;
        private TextView num_travel;
        private TextView final_comision;
        private TextView sum_comision;
        private TextView identify;
        LinearLayout background;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.firends_name);
            final_travel = (TextView) itemView.findViewById(R.id.firends_final_travel);
            num_travel = (TextView) itemView.findViewById(R.id.firends_num_travel);
            final_comision = (TextView) itemView.findViewById(R.id.firends_final_comision);
            sum_comision = (TextView) itemView.findViewById(R.id.firends_sum_comision);
            identify = (TextView) itemView.findViewById(R.id.firends_identity);
            background = (LinearLayout) itemView.findViewById(R.id.list_background_firends);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.list_item_firends, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint({"NewApi", "ResourceAsColor"})
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.name.setText(list.get(position).getName());
        holder.final_travel.setText(list.get(position).getFinal_travel());
        holder.num_travel.setText(list.get(position).getNum_travel());
        holder.final_comision.setText(list.get(position).getFinal_comision());
        holder.sum_comision.setText(list.get(position).getSum_comision());
        holder.identify.setText(list.get(position).getIdentify());


    }

    @Override
    public int getItemCount() {
        // Reads whichever list refreshList last stored, so the row count follows the newest list.
        return list.size();
    }


}
