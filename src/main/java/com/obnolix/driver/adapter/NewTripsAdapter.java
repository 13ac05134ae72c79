/*
 * Shows a JSONArray of trip offers as cards in a RecyclerView, each with an accept button that
 * passes that trip's JSON object to an AcceptTripListener. The card width is computed from the
 * screen width into one shared layParam, which every bound card receives. The width rule depends
 * on how many trips there are. The adapter is itself the click listener for every accept button
 * and finds the trip from the position stored in the button's tag. removeNotExistTripFromList
 * swaps in a filtered array, recomputes the width and refreshes all rows.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolix.driver.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTripsAdapter extends RecyclerView.Adapter<NewTripsAdapter.ViewHoler> implements View.OnClickListener {

    /**
     * One LayoutParams instance is assigned to every card, so changing it affects each card bound
     * afterwards.
     */
    LinearLayout.LayoutParams layParam;
    AcceptTripListener acceptTripListener;
    private Context context;

    private JSONArray list;

    public NewTripsAdapter(Context context, JSONArray list, AcceptTripListener acceptTripListener) {

        this.acceptTripListener = acceptTripListener;
        this.context = context;
        this.list = list;
        setWidthOfItems();

    }

    /**
     * Sets the card width from the default display. On a 1080 px wide screen with two or more
     * trips, the width is 1080 - 1080/5 = 864 px. With one trip at 480 dpi, it is 1080 - 48 = 1032
     * px. Height always matches the parent.
     */
    void setWidthOfItems() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // An empty list and a one-item list both take the else branch.
        if (list.length() > 1) {
            layParam = new LinearLayout.LayoutParams(width - (width / 5), LinearLayout.LayoutParams.MATCH_PARENT);


        } else {
            layParam = new LinearLayout.LayoutParams(width - convertDpToPixel(16), LinearLayout.LayoutParams.MATCH_PARENT);


        }
    }


    @Override
    public ViewHoler onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_trip_list_item, parent, false);
        return new ViewHoler(view);

    }

    @Override
    public void onBindViewHolder(ViewHoler holer, int i) {

        try {


            // Every key read here is required. A missing key or an int field holding non-numeric
            // text throws, which ends the text setup for this row at that point.
            JSONObject item = list.getJSONObject(i);
            String twoDst = item.getString("two_dst");
            String srcTitle = item.getString("src_title");
            String dstTitle = item.getString("dst_title");
            String twoDstTitle = item.getString("two_dst_title");
            String price = item.getString("price");
            int returned = item.getInt("returned");
            int inOrder = item.getInt("in_order");
            int pauseMinutes = item.getInt("pause_minutes");
            int subSeed = item.getInt("sub_seed");


            holer.srcTxt.setText(srcTitle);
            holer.dstTxt.setText(dstTitle);
            // A second destination counts as absent when two_dst is empty, "0.0" or "0,0". Any
            // other value shows the row with two_dst_title.
            if (twoDst.equals("") || twoDst.equals("0.0") || twoDst.equals("0,0")) {
                holer.dst2Layout.setVisibility(View.GONE);

            } else {
                holer.dst2Layout.setVisibility(View.VISIBLE);
                holer.dst2Txt.setText(twoDstTitle);

            }
            // Any nonzero returned value shows the return row.
            if (returned == 0) {
                holer.returnLayout.setVisibility(View.GONE);
            } else {
                holer.returnLayout.setVisibility(View.VISIBLE);
                holer.returnTxt.setText(context.getString(R.string.have));
            }
            // The pause row appears only for a nonzero pause_minutes. Its title depends on
            // in_order, as the price suffix below does.
            if (pauseMinutes == 0) {
                holer.minLayout.setVisibility(View.GONE);
            } else {
                holer.minLayout.setVisibility(View.VISIBLE);
                if (inOrder == 1) {
                    holer.minTitleTxt.setText(context.getString(R.string.pause_inoder));
                } else {
                    holer.minTitleTxt.setText(context.getString(R.string.pause_min));
                }

                holer.minTxt.setText(pauseMinutes + " " + context.getString(R.string.minute));
            }
            String tmpPrice;
            // With price "50000" and sub_seed 5000, this gives "50000 + 5000 <toman_str>
            // <gift_str>". A sub_seed of 0 or below gives only the price and toman_str. The
            // in_order suffix is appended afterwards in either case.
            if (subSeed > 0) {
                tmpPrice = price + " + " + subSeed + " " + context.getString(R.string.toman_str) + " " + context.getString(R.string.gift_str);
            } else {
                tmpPrice = price + " " + context.getString(R.string.toman_str);

            }
            if (inOrder == 1) {
                tmpPrice += " " + context.getString(R.string.inorderservice);
            } else {
                tmpPrice += " " + context.getString(R.string.dingservice);

            }
            holer.priceTxt.setText(tmpPrice);

            // The tag holds the position at bind time, and onClick reads it back.
            holer.acceptTransitBtn.setTag(i);
            holer.acceptTransitBtn.setOnClickListener(this);

            // The selected state lets a TextView whose ellipsize is set to marquee scroll its
            // text.
            holer.srcTxt.setSelected(true);
            holer.dstTxt.setSelected(true);
            holer.dst2Txt.setSelected(true);




        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This sits outside the try, so the card width is applied even when reading the JSON
        // failed.
        holer.cardView.setLayoutParams(layParam);


    }

    @Override
    public void onClick(View v) {
        // The tag was set as an Integer during binding, and the cast unboxes it. The refresh in
        // removeNotExistTripFromList rebinds the rows, so the tags follow the new positions.
        int position = (int) v.getTag();
        try {
            acceptTripListener.acceptTrip(list.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.length();
    }

    /**
     * Scales dp by densityDpi/160 of the system display metrics and rounds the result. For
     * example, 16 dp at 320 dpi gives 32 px.
     */
    int convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    public class ViewHoler extends RecyclerView.ViewHolder {
        TextView priceTxt, srcTxt, dstTxt, dst2Txt, returnTxt, minTxt, minTitleTxt;
        LinearLayout minLayout;
        LinearLayout returnLayout, dst2Layout;
        Button acceptTransitBtn;
        CardView cardView;

        public ViewHoler(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.cardView);

            returnTxt = (TextView) itemView.findViewById(R.id.returnTxt);
            returnLayout = (LinearLayout) itemView.findViewById(R.id.returnLayout);
            dst2Layout = (LinearLayout) itemView.findViewById(R.id.dst2Layout);
            minLayout = (LinearLayout) itemView.findViewById(R.id.minLayout);

            priceTxt = (TextView) itemView.findViewById(R.id.priceTxt);
            srcTxt = (TextView) itemView.findViewById(R.id.srcTxt);
            dstTxt = (TextView) itemView.findViewById(R.id.dstTxt);
            dst2Txt = (TextView) itemView.findViewById(R.id.dst2Txt);

            minTxt = (TextView) itemView.findViewById(R.id.minTxt);
            minTitleTxt = (TextView) itemView.findViewById(R.id.minTitleTxt);
            acceptTransitBtn = (Button) itemView.findViewById(R.id.acceptTransitBtn);


        }
    }

    /**
     * Builds a new array in the original order and drops every entry whose id matches. An unknown
     * id leaves the contents unchanged but still refreshes. If any entry lacks "id", the exception
     * comes before the assignment, so the old list stays in place.
     */
    public void removeNotExistTripFromList(String tripId) {

        try {
            JSONArray newList = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (!list.getJSONObject(i).getString("id").equals(tripId)) {
                    newList.put(list.getJSONObject(i));

                }
            }
            list = newList;
            // The width is recomputed because dropping from two trips to one switches the width
            // rule.
            setWidthOfItems();

            notifyDataSetChanged();

        } catch (JSONException ex) {
            Log.e("exception", ex.toString());
        }
    }

    public interface AcceptTripListener {

        /**
         * Receives the same JSONObject that is held in the adapter's array.
         */
        void acceptTrip(JSONObject tripObject);

    }
}
