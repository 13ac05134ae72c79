/*
 * Shows transaction rows in a RecyclerView, filling the list passed in by the caller from a JSON
 * array. notifyTansactionList adds one TransActionObject per array element, tells the listener
 * whether the list is empty, then asks the RecyclerView to redraw. onCreateViewHolder inflates
 * transaction_row_layout, and onBindViewHolder copies the object's getters into the row's five
 * text views. The list is shared with the caller and only ever grows here.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.TransActionObject;
import com.obnolix.driver.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransActionAdapter extends RecyclerView.Adapter<TransActionAdapter.ViewHolder> {
   private Context context;
   private List<TransActionObject> list;
   ShowTransActionEmptyViewInterface showTransActionEmptyViewInterface;

    public TransActionAdapter(Context context, List<TransActionObject> list,ShowTransActionEmptyViewInterface showTransActionEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.showTransActionEmptyViewInterface=showTransActionEmptyViewInterface;
    }

    /**
     * Adds to the list rather than replacing it, so passing the same array twice doubles the rows.
     * Each element needs updated_at, driver_share, payment_mode and id, with id read both as a
     * string and as an int. A missing or wrongly typed key throws JSONException, which ends the
     * loop, keeps the rows already added, skips the empty-view callback and still reaches
     * notifyDataSetChanged.
     */
    public void notifyTansactionList(JSONArray transArray){
        try{
            for(int i=0;i<transArray.length();i++){
                JSONObject transObj=transArray.getJSONObject(i);
                TransActionObject transActionObject=new TransActionObject(transObj.getString("updated_at"),
                        transObj.getString("driver_share"),transObj.getString("id"),transObj.getInt("payment_mode"),
                        transObj.getInt("id"),context);
                list.add(transActionObject);
            }
            // The check covers the whole list, not just this batch, so an empty array after an
            // earlier load still reports the list as not empty.
            if(list.size()>0){
                showTransActionEmptyViewInterface.showTransActionEmptyView(false);
            }else{
                showTransActionEmptyViewInterface.showTransActionEmptyView(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(context).inflate(R.layout.transaction_row_layout,parent,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.paymentModeTxt.setText(list.get(position).getPaymentMode());
        holder.myPartTxt.setText(list.get(position).getMyPart());
        holder.dateTxt.setText(list.get(position).getUpdatedDate());
        holder.timeTxt.setText(list.get(position).getUpdatedTime());
        holder.tripCodeTxt.setText(list.get(position).getTripCode());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById for every row.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView  paymentModeTxt,myPartTxt,dateTxt,timeTxt,tripCodeTxt;
        public ViewHolder(View itemView) {
            super(itemView);
            paymentModeTxt=(TextView) itemView.findViewById(R.id.paymentModeTxt);
            myPartTxt=(TextView) itemView.findViewById(R.id.myPartTxt);
            dateTxt=(TextView) itemView.findViewById(R.id.dateTxt);
            timeTxt=(TextView) itemView.findViewById(R.id.timeTxt);
            tripCodeTxt=(TextView) itemView.findViewById(R.id.tripCodeTxt);
        }
    }

    public interface ShowTransActionEmptyViewInterface{
        void showTransActionEmptyView(boolean bool);
    }
}
