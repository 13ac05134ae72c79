/*
 * Holds address search results for a RecyclerView. Each row is a SearchAddressObject with two
 * display strings and a "lat,lon" coordinate string parsed from a JSON reply. updateList replaces
 * the rows and removeList empties them. Tapping a row passes its object to the
 * AddressSelectedInterface given to the constructor.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.SearchAddressObject;
import com.obnolix.driver.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>
        implements View.OnClickListener {
    private Context context;
    private List<SearchAddressObject> list;
    AddressSelectedInterface addressSelectedInterface;

    public interface AddressSelectedInterface {
        void getSelectedAddress(SearchAddressObject address);
    }

    /**
     * The list starts empty, so the adapter can be attached before any search reply has arrived.
     */
    public SearchAdapter(Context context, AddressSelectedInterface addressSelectedInterface) {
        this.context = context;
        this.addressSelectedInterface = addressSelectedInterface;
        list = new ArrayList<>();
    }

    /**
     * The list is cleared first, so a parse failure partway through leaves only the rows added
     * before it; the view is told of the change either way.
     */
    public void updateList(String json) {
        list.clear();
        try {
            // Both formats require a top-level results array; if it is missing, the catch leaves
            // the list empty.
            JSONArray results = new JSONObject(json).getJSONArray("results");
            // The JSON is parsed again only to test for a type key: when the key is present the
            // display_name format is read, and when it is absent the name/vicinity/geometry format
            // is read.
            if (new JSONObject(json).has("type")) {
                // results carry display_name and lat/lon fields
                for (int i = 0; i < results.length(); i++) {
                    JSONObject jsonObject = results.getJSONObject(i);
                    // display_name fills both text lines. A lat of "35.7" and a lon of "51.4" join
                    // into "35.7,51.4".
                    SearchAddressObject obj = new SearchAddressObject
                            (
                                    jsonObject.getString("display_name"),
                                    jsonObject.getString("display_name"),
                                    jsonObject.getString("lat") + "," + jsonObject.getString("lon")
                            );
                    list.add(obj);
                }
            } else {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject jsonObject = results.getJSONObject(i);
                    // This format nests the coordinates under geometry.location as lat and lng,
                    // with name as the first line and vicinity as the second.
                    JSONObject jsonObjectLocation = jsonObject.getJSONObject("geometry").getJSONObject("location");
                    SearchAddressObject obj = new SearchAddressObject
                            (
                                    jsonObject.getString("name"),
                                    jsonObject.getString("vicinity"),
                                    jsonObjectLocation.getString("lat") + "," + jsonObjectLocation.getString("lng")
                            );
                    list.add(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the rows without parsing, leaving an empty list for the view.
     */
    public void removeList() {
        list.clear();
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txt1, txt2;
        LinearLayout rowLayout;

        public ViewHolder(View view) {
            super(view);
            txt1 = (TextView) view.findViewById(R.id.txt1);
            txt2 = (TextView) view.findViewById(R.id.txt2);
            rowLayout = (LinearLayout) view.findViewById(R.id.rowLayout);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.search_row_item, parent, false);
        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txt1.setText(list.get(position).getFirstAddressStr());
        holder.txt2.setText(list.get(position).getSecondAddressStr());
        // The position is stored on the row layout so the shared onClick can pick the matching
        // object.
        holder.rowLayout.setTag(position);
        holder.rowLayout.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // Reads the position tag from onBindViewHolder and hands the selected object to the host
        // callback.
        int position = (int) v.getTag();
        addressSelectedInterface.getSelectedAddress(list.get(position));
    }
}
