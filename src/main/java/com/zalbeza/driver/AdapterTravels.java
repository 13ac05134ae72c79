/*
 * Binds a list of ProductTravels records into travel history rows, copying each field into its
 * text view and styling the title from the record's do_or_notdo value.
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

public class AdapterTravels extends RecyclerView.Adapter<AdapterTravels.MyViewHolder> {
    private Context context;
    private List<ProductTravels> list;

    public AdapterTravels(Context context, List<ProductTravels> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Holds the row's views, looked up once per inflated layout and reused on every bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView origin,destination,price,two_destination,stop,getting_over,title,id_travel ;
        LinearLayout background_title;
        public MyViewHolder(View itemView) {
            super(itemView);
            stop = (TextView) itemView.findViewById(R.id.stop);
            price = (TextView) itemView.findViewById(R.id.price);
            destination = (TextView) itemView.findViewById(R.id.destination);
            origin = (TextView) itemView.findViewById(R.id.origin);
            two_destination = (TextView) itemView.findViewById(R.id.two_destination_travels);
            getting_over = (TextView) itemView.findViewById(R.id.getting_over_travels);
            title = (TextView) itemView.findViewById(R.id.title_travels);
            background_title = (LinearLayout) itemView.findViewById(R.id.background_title_travels);
            id_travel = (TextView) itemView.findViewById(R.id.travel_code);

        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_travels, parent, false);
        return new MyViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.destination.setText(list.get(position).destination);
        // stop is followed directly by the minute string with no separator added here, so any
        // spacing comes from the resource text.
        holder.stop.setText(list.get(position).stop + context.getResources().getString(R.string.minute));
        holder.price.setText(list.get(position).price);
        holder.origin.setText(list.get(position).origin);
        holder.two_destination.setText(list.get(position).two_destination);
        holder.getting_over.setText(list.get(position).getting_over);


            // State "3" builds the title from travel_str, you_in_str and request_date with the
            // accepted background, and "4" uses cancel_in_str with the unselected background. Any
            // other value sets neither, so a reused holder keeps the title and background of the
            // row it showed before.
            switch (list.get(position).do_or_notdo) {
                case "3":
                    holder.title.setText(context.getString(R.string.travel_str) + " " + context.getString(R.string.you_in_str) + " " + list.get(position).request_date);
                    holder.background_title.setBackgroundResource(R.drawable.accept_travel_bottom_button);
                    break;
                case "4":
                    holder.title.setText(context.getString(R.string.travel_str) + " " + context.getString(R.string.cancel_in_str) + " " + list.get(position).request_date);
                    holder.background_title.setBackgroundResource(R.drawable.unselect_button_setting);
                    break;
            }
        holder.id_travel.setText(list.get(position).travel_code);



    }


    @Override
    public int getItemCount() {
        return list.size();
    }



}
