/*
 * Shows trip rows in a RecyclerView, built from a JSON array, each with a button that opens a
 * support-report dialog. notifyData adds TravelObjects to the caller's list, tells the listener
 * whether the list is empty and triggers a redraw. onBindViewHolder fills each row and shows or
 * hides its optional sections from the object's fields. onClick, set on every row's report view,
 * reads the row position back from the view's tag. It then shows a ReportToSupportDialog that is
 * created on first use and kept on that TravelObject.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.CircularTextView;
import com.obnolix.driver.DataUtils.TravelObject;
import com.obnolix.driver.R;
import com.obnolix.driver.custom.ReportToSupportDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter itself is the click listener, so one instance serves the report view of every row.
 */
public class TravelListAdapter extends RecyclerView.Adapter<TravelListAdapter.ViewHolder> implements View.OnClickListener{
    private Context context;
    private List<TravelObject> list;
    private ShowTravelEmptyViewInterface showTravelEmptyViewInterface;

    public TravelListAdapter(Context context, List<TravelObject> list,ShowTravelEmptyViewInterface showTravelEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.showTravelEmptyViewInterface=showTravelEmptyViewInterface;
    }

    /**
     * Adds to the shared list rather than replacing it. Every listed key must be present with the
     * right type. Otherwise JSONException ends the loop, keeps the rows already added, skips the
     * empty-view callback and still reaches notifyDataSetChanged.
     */
    public void notifyData(JSONArray travelArray){
        try{
            for(int i=0;i<travelArray.length();i++){
                JSONObject travelObject=travelArray.getJSONObject(i);
                TravelObject travelObj=new TravelObject(travelObject.getString("id"),
                        travelObject.getString("src_title"),
                        travelObject.getString("dst_title"),
                        travelObject.getString("two_dst_title"),
                        travelObject.getString("price"),
                        travelObject.getString("p_price"),
                        travelObject.getInt("returned"),
                        travelObject.getInt("pause_minutes"),
                        travelObject.getInt("in_order"),
                        travelObject.getString("request_time"),
                        travelObject.getInt("status"),
                        travelObject.getString("id"),
                        travelObject.getString("two_dst"),
                        travelObject.getString("msg_count")
                );
                list.add(travelObj);
            }
            // The emptiness check uses the whole list, so earlier loads count too.
            if(list.size()>0){
                showTravelEmptyViewInterface.showTravelEmptyView(false);
            }else{
                showTravelEmptyViewInterface.showTravelEmptyView(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(context).inflate(R.layout.travel_list_row,parent,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TravelObject travelObject=list.get(position);
        holder.srcTitleTxt.setText(travelObject.getSrcTitle());
        holder.dstTitleTxt.setText(travelObject.getDstTitle());
        // An empty string, "0.0" or "0,0" in two_dst all count as having no second destination and
        // hide that card. Both the dot and the comma spelling are checked.
        if(travelObject.getTwo_dst().equals("") || travelObject.getTwo_dst().equals("0.0") || travelObject.getTwo_dst().equals("0,0")){
            holder.dst2CardView.setVisibility(View.GONE);
        }else{
            holder.dst2TitleTxt.setText(travelObject.getDst2Title());
            holder.dst2CardView.setVisibility(View.VISIBLE);
        }
        // A pause of 0 hides the pause card. Otherwise the label depends on whether in_order
        // equals 1, and the value reads, for example, "15 " followed by the minute string for a
        // 15-minute pause.
        if(travelObject.getPause()==0){
            holder.pauseCardView.setVisibility(View.GONE);
        }else{
            holder.pauseCardView.setVisibility(View.VISIBLE);
            if(travelObject.getInOrder()==1){
                holder.pauseMinTitleTxt.setText(context.getString(R.string.pause_inoder));
            }else{
                holder.pauseMinTitleTxt.setText(context.getString(R.string.pause_min));
            }
            holder.pauseTitleTxt.setText(travelObject.getPause()+" "+context.getString(R.string.minute));
        }
        // Any non-zero returned flag shows the return card with a fixed text rather than a value
        // from the object.
        if(travelObject.getHasReturn()==0){
            holder.returnCardView.setVisibility(View.GONE);
        }else {
            holder.returnCardView.setVisibility(View.VISIBLE);
            holder.returnTitleTxt.setText(context.getString(R.string.have_str));
        }
        // The price line is the report label, ": ", the price and the toman string joined
        // together.
        holder.priceTxt.setText(context.getString(R.string.report)+": "+travelObject.getPrice()+" "+context.getString(R.string.toman_str));
        String titleStr="";
        // Only statuses 3 and 4 set the title prefix, the report button, the separator and the
        // background. Any other status leaves titleStr empty and does not touch these views, so a
        // recycled holder keeps whatever state an earlier row gave it.
        if(travelObject.getStatus()==3){
            titleStr=context.getString(R.string.trip_in);
            holder.reportTxt.setVisibility(View.VISIBLE);
            holder.seperator.setVisibility(View.VISIBLE);
            holder.titleCardView.setBackgroundResource(R.drawable.rounded_light_blue_fill);
        }else if(travelObject.getStatus()==4){
            titleStr=context.getString(R.string.canceled_in);
            holder.reportTxt.setVisibility(View.GONE);
            holder.seperator.setVisibility(View.GONE);
            holder.titleCardView.setBackgroundResource(R.drawable.rounded_red_fill);
        }
        // Only the exact string "0" hides the badge. Any other value, including an empty string,
        // is shown as it is.
        if(travelObject.getMsgCount().equals("0")){
            holder.msgCountTxt.setVisibility(View.GONE);
        }else{
            holder.msgCountTxt.setVisibility(View.VISIBLE);
            holder.msgCountTxt.setText(travelObject.getMsgCount());
        }
        // Uses the first two elements of the getRequestTime() array, with the hour string placed
        // between them. The array must hold at least two elements, or this line throws.
        String title=titleStr+" "+travelObject.getRequestTime()[0]+" "+context.getString(R.string.hour)+" "+travelObject.getRequestTime()[1];
        holder.codeTxt.setText(travelObject.getTravelCode());
        holder.titleTxt.setText(title);

        // The tag is reset on every bind, so a recycled view always carries the position of the
        // row it now shows.
        holder.reportTxt.setTag(position);
        holder.reportTxt.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // The unboxing cast depends on the Integer tag set in onBindViewHolder.
        int position= (int) v.getTag();
        TravelObject object=list.get(position);
        // The first click builds the dialog with the travel id and the message count at that
        // moment and stores it on the object. Later clicks reuse that same dialog. list.set puts
        // the same reference back at its position.
        if(object.getReportToSupportDialog()==null){
            object.setReportToSupportDialog(new ReportToSupportDialog(context, object.getTravelId(), object.getMsgCount()));
            list.set(position,object);
            object.getReportToSupportDialog().show();
        }else{
            object.getReportToSupportDialog().show();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView srcTitleTxt,dstTitleTxt,dst2TitleTxt,priceTxt,pauseMinTitleTxt,pauseTitleTxt,returnTitleTxt,titleTxt,codeTxt;
        LinearLayout titleCardView,reportTxt;
        LinearLayout pauseCardView,dst2CardView,returnCardView;
        View seperator;
        CircularTextView msgCountTxt;
        public ViewHolder(View itemView) {
            super(itemView);
            srcTitleTxt=(TextView) itemView.findViewById(R.id.srcTitleTxt);
            dstTitleTxt=(TextView) itemView.findViewById(R.id.dstTitleTxt);
            dst2TitleTxt=(TextView) itemView.findViewById(R.id.dst2TitleTxt);
            titleCardView=(LinearLayout) itemView.findViewById(R.id.titleCardView);
            priceTxt=(TextView) itemView.findViewById(R.id.priceTxt);
            pauseMinTitleTxt=(TextView) itemView.findViewById(R.id.pauseMinTitleTxt);
            pauseCardView=(LinearLayout) itemView.findViewById(R.id.pauseCardView);
            dst2CardView=(LinearLayout) itemView.findViewById(R.id.dst2CardView);
            returnCardView=(LinearLayout) itemView.findViewById(R.id.returnCardView);
            pauseTitleTxt=(TextView) itemView.findViewById(R.id.pauseTitleTxt);
            returnTitleTxt=(TextView) itemView.findViewById(R.id.returnTitleTxt);
            titleTxt=(TextView) itemView.findViewById(R.id.titleTxt);
            codeTxt=(TextView) itemView.findViewById(R.id.codeTxt);
            reportTxt=(LinearLayout) itemView.findViewById(R.id.reportTxt);
            seperator=(View) itemView.findViewById(R.id.seperator);
            msgCountTxt=(CircularTextView) itemView.findViewById(R.id.msgCountTxt);
            // The badge color and zero stroke are the same for every row, so they are set once
            // when the holder is created.
            msgCountTxt.setSolidColor("#FF3D00");
            msgCountTxt.setStrokeWidth(0);
        }
    }

    public interface ShowTravelEmptyViewInterface{
        void showTravelEmptyView(boolean bool);
    }
}
