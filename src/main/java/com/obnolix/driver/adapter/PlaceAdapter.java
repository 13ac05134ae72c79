/*
 * Lists saved places parsed from the JSON text returned by SharedPreferencesManager.getPlaces(),
 * shows each title, and reports a tap to SelectedPlaceInterface as a map with "coord" and "title".
 * The array is loaded in the constructor. getList replaces it but sends no change notification, so
 * a caller that reloads must notify the adapter itself.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {

    Context context;
    SelectedPlaceInterface selectedPathPlaceInterface;
    private JSONArray jsonArray;

    public PlaceAdapter(Context ctx, SelectedPlaceInterface selectedPathPlaceInterface) {
        this.selectedPathPlaceInterface = selectedPathPlaceInterface;
        this.context = ctx;
        // An empty array is set first, so if the stored text does not parse, the adapter still has
        // a list and getItemCount returns 0.
        try {
            jsonArray = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.getList();

    }

    void getList() {
        try {
            // The field is replaced only when parsing succeeds. On failure, the previous array
            // stays.
            jsonArray = new JSONArray(SharedPreferencesManager.getPlaces());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public PlaceAdapter.PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choosed_place_row, parent, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaceAdapter.PlaceViewHolder holder, int position) {

        try {
            JSONObject object = jsonArray.getJSONObject(position);
            String title = object.getString("title");
            holder.titleTxt.setText(title);
            holder.itemView.setTag(position);
            // A new listener is attached on every bind. It reads the position from the tag rather
            // than capturing it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        int position = (int) v.getTag();
                        HashMap<String, String> item = new HashMap<>();
                        // Both keys are read at click time. If either is missing, the exception is
                        // caught and no callback is made.
                        item.put("coord", jsonArray.getJSONObject(position).getString("coord"));
                        item.put("title", jsonArray.getJSONObject(position).getString("title"));
                        selectedPathPlaceInterface.placeSelectedFromList(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public interface SelectedPlaceInterface {
        void placeSelectedFromList(HashMap<String, String> item);
    }

    public class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView titleTxt;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            titleTxt = (TextView) itemView.findViewById(R.id.placeTitleTxt);

        }
    }


}
