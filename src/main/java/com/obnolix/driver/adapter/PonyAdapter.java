/*
 * Shows PonyObject rows with an amount followed by toman_str, a tracking code and a date. The
 * adapter starts from the caller's list. notifyPonyList appends entries parsed from a JSON array,
 * reports through ShowPonyEmptyViewInterface whether the list is empty, and refreshes the rows.
 * The constructor does not report emptiness, so the empty view is set only once notifyPonyList
 * runs.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.PonyObject;
import com.obnolix.driver.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PonyAdapter extends RecyclerView.Adapter<PonyAdapter.ViewHolder> {

    ShowPonyEmptyViewInterface showPonyEmptyViewInterface;
    private Context context;
    private List<PonyObject> list;

    public PonyAdapter(Context context, List<PonyObject> list, ShowPonyEmptyViewInterface showPonyEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.showPonyEmptyViewInterface = showPonyEmptyViewInterface;
    }

    /**
     * Appends rather than replaces, so passing the same array twice duplicates its rows. A parse
     * error partway through keeps the entries already added and skips the empty-view callback, but
     * the refresh still runs.
     */
    public void notifyPonyList(JSONArray arr) {


        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // The constructor arguments are taken in the order id, updated_at, amount,
                // tracking_code.
                PonyObject ponyObject = new PonyObject(obj.getInt("id"), obj.getString("updated_at"), obj.getString("amount"), obj.getString("tracking_code"));
                list.add(ponyObject);
            }
            if (list.size() > 0)
                showPonyEmptyViewInterface.showPonyEmptyView(false);
            else
                showPonyEmptyViewInterface.showPonyEmptyView(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This sits outside the try, so the rows refresh even after a parse error.
        notifyDataSetChanged();


    }

    @Override
    public PonyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(context).inflate(R.layout.pony_list_row, parent, false);

        return new PonyAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PonyAdapter.ViewHolder holder, int i) {
        // For an amount of "150000", this shows "150000 " followed by the toman_str text.
        String price = list.get(i).getPrice() + " " + context.getString(R.string.toman_str);
        holder.priceTxt.setText(price);
        holder.trackingCodeTxt.setText(list.get(i).getTrackingCode());
        holder.dateTxt.setText(list.get(i).getDate());

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface ShowPonyEmptyViewInterface {

        void showPonyEmptyView(boolean show);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView priceTxt, dateTxt, trackingCodeTxt;

        public ViewHolder(View itemView) {
            super(itemView);
            trackingCodeTxt = itemView.findViewById(R.id.trackingCodeTxt);
            dateTxt = itemView.findViewById(R.id.dateTxt);
            priceTxt = itemView.findViewById(R.id.priceTxt);
        }
    }
}
