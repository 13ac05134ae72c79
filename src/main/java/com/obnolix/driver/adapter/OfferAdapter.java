/*
 * Shows OfferObject rows with title, comment, prize text and a logo fetched through Volley by the
 * adapter's own ImageLoader. The constructor tells the host once, through
 * ShowOfferEmptyViewInterface, whether the list is empty. The adapter is the single click listener
 * for both the row layout and the receive button, and it tells them apart by view id. The button
 * opens RecievePrizeDialog with the offer's id. A row tap starts WebViewActivity with the offer's
 * url.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obnolix.driver.DataUtils.OfferObject;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.R;
import com.obnolix.driver.WebViewActivity;
import com.obnolix.driver.custom.RecievePrizeDialog;

import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> implements View.OnClickListener {


    ShowOfferEmptyViewInterface showOfferEmptyViewInterface;
    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;
    private Context context;
    private List<OfferObject> list;

    public OfferAdapter(Context context, List<OfferObject> list, ShowOfferEmptyViewInterface showOfferEmptyViewInterface) {
        this.context = context;
        this.list = list;
        // Each adapter builds its own image loader on the shared Volley queue. The bitmap cache is
        // an LruCache of 10 entries, counted by entry, not by size.
        mRequestQueue = ObnolixApplication.getRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap>
                    mCache = new LruCache<String, Bitmap>(10);

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
        this.showOfferEmptyViewInterface = showOfferEmptyViewInterface;
        // Emptiness is reported only here. Later changes to the list do not call the interface
        // again.
        if (list.size() > 0)
            showOfferEmptyViewInterface.showOfferEmptyView(false);
        else
            showOfferEmptyViewInterface.showOfferEmptyView(true);

    }

    /**
     * The gift icon is the default image. A null or empty url makes no request and shows it.
     */
    void setDriverAvatar(String avatarUrl, NetworkImageView networkImageView) {
        // The default is set again on every bind, so each row shows the gift icon until its own
        // image arrives.
        networkImageView.setDefaultImageResId(R.drawable.gifts_icon);

        if (avatarUrl != null && !avatarUrl.equals("")) {
            networkImageView.setImageUrl(avatarUrl, mImageLoader);
        } else {
            // a recycled row drops the url of the offer it showed before
            networkImageView.setImageUrl(null, mImageLoader);
        }

    }

    @Override
    public OfferAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(context).inflate(R.layout.offer_list_row, parent, false);

        return new OfferAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OfferAdapter.ViewHolder holder, int i) {
        holder.commentTxt.setText(list.get(i).getComment());
        holder.titleTxt.setText(list.get(i).getTitle());
        // The prize and prize extra are joined by one space, so "20" and "%" give "20 %".
        String prize = list.get(i).getPrize() + " " + list.get(i).getPrizeExtra();
        holder.prizeTxt.setText(prize);
        setDriverAvatar(list.get(i).getLogo(), holder.logo);
        // Both clickable views carry the row position in their tag, which onClick reads back.
        holder.offerParentLayout.setTag(i);
        holder.offerParentLayout.setOnClickListener(this);

        holder.receivBtn.setTag(i);
        holder.receivBtn.setOnClickListener(this);


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        // Only the receive button's id opens the dialog. Any other view using this listener is
        // treated as a row tap.
        if (view.getId() == R.id.receivBtn) {
            RecievePrizeDialog recievePrizeDialog = new RecievePrizeDialog(context, list.get(position).getId());
            recievePrizeDialog.show();
        } else {
            Intent i = new Intent(context, WebViewActivity.class);
            // WebViewActivity reads the page address from the "url" extra.
            i.putExtra("url", list.get(position).getUrl());
            context.startActivity(i);

        }

    }

    public interface ShowOfferEmptyViewInterface {

        void showOfferEmptyView(boolean show);
    }

    /**
     * Caches the views of offer_list_row, so binding does no lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView receivBtn;
        TextView titleTxt, prizeTxt, commentTxt;
        NetworkImageView logo;
        LinearLayout offerParentLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            titleTxt = itemView.findViewById(R.id.titleTxt);
            prizeTxt = itemView.findViewById(R.id.prizeTxt);
            logo = itemView.findViewById(R.id.logo);
            commentTxt = itemView.findViewById(R.id.commentTxt);
            receivBtn = itemView.findViewById(R.id.receivBtn);
            offerParentLayout = itemView.findViewById(R.id.offerParentLayout);
        }
    }
}
