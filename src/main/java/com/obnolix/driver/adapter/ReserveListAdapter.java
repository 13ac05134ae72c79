/*
 * Shows a driver's reserved bookings as RecyclerView rows and handles each row's buttons: cancel,
 * start, call, chat, navigation and map. Cancel and start first ask for confirmation in a
 * LoadingYesNoDialog. They then post a form through HttpHandler, tagged with the action name and
 * the row position, such as "cancelthisbooking,2". getHttpResponse splits that tag to find both
 * the branch and the row it affects. Both reply handlers use the cancelTransitDialog and
 * startTransitDialog fields, so a reply updates whichever dialog of that kind was opened last. A
 * successful start copies the booking into the static Driver.TTransitInfo, opens InTransitActivity
 * and asks the host to finish; arrivedNewMsg raises a row's message count and opens the chat
 * dialog stored on that booking.
 */
package com.obnolix.driver.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.obnolix.driver.ConstantsURL;
import com.obnolix.driver.DataUtils.CircularTextView;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.FontFitTextView;
import com.obnolix.driver.DataUtils.ReserveObject;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.InTransitActivity;
import com.obnolix.driver.MapActivity;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.R;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.obnolix.driver.custom.LoadingYesNoDialog;
import com.obnolix.driver.custom.MessageToPassengerDialogFromReserveList;
import com.obnolix.driver.custom.WazeDialog;
import com.obnolix.driver.custom.YesNoDialog;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is both the click listener for every row button and the HttpHandler callback, so
 * clicks are routed by view id and replies by event tag rather than through per-row listener
 * objects.
 */
public class ReserveListAdapter extends RecyclerView.Adapter<ReserveListAdapter.ViewHolder>
        implements View.OnClickListener, HttpHandler.HttpResponseInterface{
    private Context context;
    /**
     * The caller's list is stored as given, so a successful cancel removes the row from the
     * caller's list as well.
     */
    private List<ReserveObject> list;
    /**
     * Created with this adapter as its HttpResponseInterface, so replies to the requests sent here
     * come back through getHttpResponse and getNullHttpResponse below.
     */
    HttpHandler httpHandler;
    VisibleEmptyViewInterface visibleEmptyViewInterface;
    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;
    /**
     * Each field holds only the most recently opened dialog of its kind, and the reply handlers
     * reset or dismiss that dialog.
     */
    LoadingYesNoDialog cancelTransitDialog, startTransitDialog;

    /**
     * The host is told visibleEmptyView after cancel replies, and finishReserveActivity after a
     * started trip has launched InTransitActivity.
     */
    public interface VisibleEmptyViewInterface {
        void visibleEmptyView();
        void finishReserveActivity();
    }

    public ReserveListAdapter(Context context, List<ReserveObject> list, VisibleEmptyViewInterface visibleEmptyViewInterface) {
        this.context = context;
        this.list = list;
        this.visibleEmptyViewInterface = visibleEmptyViewInterface;
        httpHandler = new HttpHandler(context, this);
        mRequestQueue = ObnolixApplication.getRequestQueue(context);
        // LruCache has no sizeOf override here, so it counts entries: at most 10 bitmaps are kept,
        // keyed by URL, and the least recently used one is evicted first.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });
    }

    /**
     * Looks up every row view once per inflated row, so binding only has to set values on recycled
     * holders.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView srcTitleTxt, dstTitleTxt, dst2TitleTxt, priceTxt, pauseMinTitleTxt, pauseTitleTxt, returnTitleTxt, trafficTxt, evenOddTxt, passengerNameTxt;
        FontFitTextView dateTxt;
        ImageView callPassenger, msgPassenger;
        LinearLayout returnCardView, mapBtn, wazeBtn, pauseCardView, trafficCardView, evenOddCardView, dst2CardView;
        Button startTransitBtn, cancelReserveBtn;
        CircularTextView  msgCountTxt;
        View seperator;
        public ViewHolder(View view) {
            super(view);
            srcTitleTxt = (TextView) view.findViewById(R.id.srcTitleTxt);
            dstTitleTxt = (TextView) view.findViewById(R.id.dstTitleTxt);
            dst2TitleTxt = (TextView) view.findViewById(R.id.dst2TitleTxt);
            priceTxt = (TextView) view.findViewById(R.id.priceTxt);
            pauseMinTitleTxt = (TextView) view.findViewById(R.id.pauseMinTitleTxt);
            pauseCardView = (LinearLayout) view.findViewById(R.id.pauseCardView);
            dst2CardView = (LinearLayout) view.findViewById(R.id.dst2CardView);
            returnCardView = (LinearLayout) view.findViewById(R.id.returnCardView);
            pauseTitleTxt = (TextView) view.findViewById(R.id.pauseTitleTxt);
            returnTitleTxt = (TextView) view.findViewById(R.id.returnTitleTxt);
            dateTxt = (FontFitTextView) view.findViewById(R.id.dateTxt);
            evenOddTxt = (TextView) view.findViewById(R.id.evenOddTxt);
            cancelReserveBtn = (Button) view.findViewById(R.id.cancelReserveBtn);
            cancelReserveBtn = (Button) view.findViewById(R.id.cancelReserveBtn);
            trafficTxt = (TextView) view.findViewById(R.id.trafficTxt);
            passengerNameTxt = (TextView) view.findViewById(R.id.passengerNameTxt);
            wazeBtn = (LinearLayout) view.findViewById(R.id.wazeBtn);
            mapBtn = (LinearLayout) view.findViewById(R.id.mapBtn);
            callPassenger = (ImageView) view.findViewById(R.id.callPassenger);
            msgPassenger = (ImageView) view.findViewById(R.id.msgPassenger);
            startTransitBtn = (Button) view.findViewById(R.id.startTransitBtn);
            trafficCardView = (LinearLayout) view.findViewById(R.id.trafficCardView);
            evenOddCardView = (LinearLayout) view.findViewById(R.id.evenOddCardView);
            msgCountTxt = (CircularTextView) view.findViewById(R.id.msgCountTxt);
            seperator = (View)view.findViewById(R.id.seperator);
            // The badge colour and zero stroke do not depend on the booking, so they are set once
            // here and not on every bind.
            msgCountTxt.setSolidColor("#FF3D00");
            msgCountTxt.setStrokeWidth(0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.reserve_list_row, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReserveObject currentItem = list.get(position);
        holder.passengerNameTxt.setText(currentItem.getPassenger_name());
        holder.srcTitleTxt.setText(currentItem.getSrc_title());
        holder.dstTitleTxt.setText(currentItem.getDst_title());
        // A second destination counts only if it is non-null, non-empty and not the zero
        // placeholder "0.0" or "0,0"; onClick repeats the same test for the navigation button.
        if(currentItem.getTwo_dst() != null && !currentItem.getTwo_dst().equals("") && !currentItem.getTwo_dst().equals("0.0") && !currentItem.getTwo_dst().equals("0,0")) {
            holder.dst2TitleTxt.setText(currentItem.getTwo_dst_title());
            holder.dst2CardView.setVisibility(View.VISIBLE);
        }else
            holder.dst2CardView.setVisibility(View.GONE);

        // Zero minutes hides the pause card. Otherwise in_order 1 selects the in-order label, and
        // 15 minutes shows as "15 " followed by the minute string.
        if(currentItem.getPause_minutes() == 0)
            holder.pauseCardView.setVisibility(View.GONE);
        else {
            holder.pauseCardView.setVisibility(View.VISIBLE);
            if(currentItem.getIn_order()== 1) {
                holder.pauseMinTitleTxt.setText(context.getString(R.string.pause_inoder));
            }else
                holder.pauseMinTitleTxt.setText(context.getString(R.string.pause_min));
            holder.pauseTitleTxt.setText(currentItem.getPause_minutes() + " " + context.getString(R.string.minute));
        }
        // Any nonzero returned value shows the return card with the fixed have_str text.
        if(currentItem.getReturned() == 0)
            holder.returnCardView.setVisibility(View.GONE);
        else {
            holder.returnCardView.setVisibility(View.VISIBLE);
            holder.returnTitleTxt.setText(context.getString(R.string.have_str));
        }
        holder.priceTxt.setText(currentItem.getPrice() + " " + context.getString(R.string.toman_str));
        // Requires start_time to contain a space: the part before the first space and the part
        // after it are placed around the hour string. Without a space, index 1 does not exist.
        String[] splitStartTimeArr = currentItem.getStart_time().split(" ");
        String startTime = context.getString(R.string.reserved_in) + " " + splitStartTimeArr[0] + " " + context.getString(R.string.hour) + " " + splitStartTimeArr[1];
        holder.dateTxt.setText(startTime);

        // Every branch sets both the visibility and the text, so a recycled holder never keeps the
        // previous booking's state.
        if(currentItem.getTrafic_range() == 1) {
            holder.trafficCardView.setVisibility(View.VISIBLE);
            holder.trafficTxt.setText(context.getString(R.string.have));
        }else {
            holder.trafficCardView.setVisibility(View.GONE);
            holder.trafficTxt.setText(context.getString(R.string.nothave));
        }
        if(currentItem.getEven_and_odd_range() == 1) {
            holder.evenOddTxt.setText(context.getString(R.string.have));
            holder.evenOddCardView.setVisibility(View.VISIBLE);
        }else {
            holder.evenOddTxt.setText(context.getString(R.string.nothave));
            holder.evenOddCardView.setVisibility(View.GONE);
        }

        if(currentItem.getMsg_count() == 0)
            holder.msgCountTxt.setVisibility(View.GONE);
        else {
            holder.msgCountTxt.setVisibility(View.VISIBLE);
            holder.msgCountTxt.setText(currentItem.getMsg_count() + "");
        }
        // The separator appears only when both the traffic card and the even/odd card are visible.
        if(currentItem.getTrafic_range() ==  1 && currentItem.getEven_and_odd_range() == 1)
            holder.seperator.setVisibility(View.VISIBLE);
        else
            holder.seperator.setVisibility(View.GONE);

        // Each clickable view carries its adapter position as a tag, which onClick reads back. The
        // tag is rewritten on every bind because holders move between positions.
        holder.cancelReserveBtn.setTag(position);
        holder.cancelReserveBtn.setOnClickListener(this);
        holder.callPassenger.setTag(position);
        holder.callPassenger.setOnClickListener(this);
        holder.msgPassenger.setTag(position);
        holder.msgPassenger.setOnClickListener(this);
        holder.startTransitBtn.setTag(position);
        holder.startTransitBtn.setOnClickListener(this);
        holder.wazeBtn.setTag(position);
        holder.wazeBtn.setOnClickListener(this);
        holder.mapBtn.setTag(position);
        holder.mapBtn.setOnClickListener(this);
        // Selected state lets these TextViews run a marquee when the layout enables marquee
        // ellipsizing for long addresses.
        holder.srcTitleTxt.setSelected(true);
        holder.dstTitleTxt.setSelected(true);
        holder.dst2TitleTxt.setSelected(true);
    }

    /**
     * id is a list position, not a booking id. The server receives the item's getReserveId, while
     * the position travels in the event tag so the reply can remove the right row.
     */
    void cancelTransit(final int id) {
        final ReserveObject reserveObject = list.get(id);
        cancelTransitDialog = new LoadingYesNoDialog(context, context.getString(R.string.ask_cancel_reserve));
        cancelTransitDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                // Puts the dialog into its loading state; the reply handlers call showProgressbar
                // with the two arguments swapped to restore the buttons.
                cancelTransitDialog.showProgressbar(View.INVISIBLE, View.VISIBLE);
                // The stored USERNAME and PASSWORD, each defaulting to an empty string, are sent
                // with every action as the tel and password fields.
                String user = SharedPreferencesManager.read("USERNAME", "");
                String pass = SharedPreferencesManager.read("PASSWORD", "");
                MultipartBuilder mbuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
                mbuilder.addFormDataPart("tel", user)
                        .addFormDataPart("password", pass)
                        .addFormDataPart("action", "cancelthisbooking")
                        .addFormDataPart("booking_id", reserveObject.getReserveId()+"");
                RequestBody requestBody = mbuilder.build();
                // The tag for the third row is "cancelthisbooking,2"; getHttpResponse splits at
                // the comma to get 2 back.
                httpHandler.sendRequest("cancelthisbooking," + id, ConstantsURL.cancelThisBooking, requestBody);
            }

            @Override
            public void cancelClicked() {

            }
        });
        cancelTransitDialog.show();
    }

    /**
     * Follows the same confirm-then-post pattern as cancelTransit, with the tag
     * "startthisbooking,<position>" and the startthisbooking action.
     */
    void startTransit(final int id) {
        final ReserveObject reserveObject = list.get(id);
        startTransitDialog = new LoadingYesNoDialog(context, context.getString(R.string.start_work_str));
        startTransitDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                startTransitDialog.showProgressbar(View.INVISIBLE, View.VISIBLE);
                String user = SharedPreferencesManager.read("USERNAME", "");
                String pass = SharedPreferencesManager.read("PASSWORD", "");
                MultipartBuilder mbuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
                mbuilder.addFormDataPart("tel", user)
                        .addFormDataPart("password", pass)
                        .addFormDataPart("action", "startthisbooking")
                        .addFormDataPart("booking_id", reserveObject.getReserveId()+"");
                RequestBody requestBody = mbuilder.build();
                httpHandler.sendRequest("startthisbooking," + id, ConstantsURL.startThisBooking, requestBody);
            }

            @Override
            public void cancelClicked() {

            }
        });
        startTransitDialog.show();
    }

    /**
     * Any tag containing cancelthisbooking takes the cancel branch, and every other tag is handled
     * as a start reply. JSONObject.getString throws JSONException when a key is missing, which
     * sends a reply without status, msg or err_msg into the matching catch.
     */
    @Override
    public void getHttpResponse(String eventType, String output) {
        if (eventType.contains("cancelthisbooking")) {
            try {
                int id = Integer.parseInt(eventType.split(",")[1]);
                JSONObject jsonObject = new JSONObject(output);
                if (jsonObject.getString("status").equals("ok")) {
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    // Removing by position shifts the later rows down one place;
                    // notifyDataSetChanged rebinds every row, so the click tags match the new
                    // positions again.
                    list.remove(id);
                    notifyDataSetChanged();
                    visibleEmptyViewInterface.visibleEmptyView();
                    // err_msg is read on every ok reply. A non-empty value appears in an
                    // information dialog that cannot be dismissed with back or an outside tap.
                    if (!jsonObject.getString("err_msg").equals("")) {
                        CustomInformationDialog customInformationDialog = new CustomInformationDialog(context, jsonObject.getString("err_msg"));
                        customInformationDialog.setCancelable(false);
                        customInformationDialog.show();
                    }
                    cancelTransitDialog.dismiss();
                } else {
                    // On a non-ok status the dialog stays open and returns to its buttons, so the
                    // user can retry or back out.
                    cancelTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    visibleEmptyViewInterface.visibleEmptyView();
                }
            } catch (JSONException e) {
                cancelTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                visibleEmptyViewInterface.visibleEmptyView();
                Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            // Start branch. Its position is parsed only after status is ok, because a failed start
            // changes no row.
            try {
                JSONObject jsonObject = new JSONObject(output);
                if (jsonObject.getString("status").equals("ok")) {
                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    int id = Integer.parseInt(eventType.split(",")[1]);
                    ReserveObject reserveObject = list.get(id);
                    // The booking is copied into the static Driver.TTransitInfo before
                    // InTransitActivity is launched, so the values are already set when the
                    // activity starts.
                    Driver.TTransitInfo.dst_coord = reserveObject.getDst();
                    Driver.TTransitInfo.src_coord = reserveObject.getSrc();
                    Driver.TTransitInfo.dst2_coord = reserveObject.getTwo_dst();
                    Driver.TTransitInfo.src_title = reserveObject.getSrc_title();
                    Driver.TTransitInfo.dst_title = reserveObject.getDst_title();
                    Driver.TTransitInfo.dst2_title = reserveObject.getTwo_dst_title();
                    Driver.TTransitInfo.pause_minutes = reserveObject.getPause_minutes();
                    // payment_mode and the trip id come from the server reply, not the list item.
                    // The item's price and p_price strings are parsed to int here.
                    Driver.TTransitInfo.payment_mode = Integer.parseInt(jsonObject.getString("payment_mode"));
                    Driver.TTransitInfo.price = Integer.parseInt(reserveObject.getPrice());
                    Driver.TTransitInfo.p_price = Integer.parseInt(reserveObject.getP_price());
                    Driver.TTransitInfo.in_order = reserveObject.getIn_order();
                    // distance is cleared and status is set to 1 for the new trip.
                    Driver.TTransitInfo.distance = "";
                    Driver.TTransitInfo.returned = reserveObject.getReturned();
                    Driver.TTransitInfo.passenger_tel = reserveObject.getPassenger_tel();
                    Driver.TTransitInfo.passenger_name = reserveObject.getPassenger_name();
                    Driver.TTransitInfo.id = Integer.parseInt(jsonObject.getString("id"));
                    Driver.TTransitInfo.status = 1;
                    // The dialog is dismissed and driverStatus "1" is persisted before the host is
                    // asked to finish, so the confirmation window is gone when the reserve screen
                    // closes.
                    startTransitDialog.dismiss();
                    context.startActivity(new Intent(context, InTransitActivity.class));
                    SharedPreferencesManager.write("driverStatus", "1");
                    visibleEmptyViewInterface.finishReserveActivity();
                } else {
                    startTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                startTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                Toast.makeText(context, context.getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when no usable reply arrived. The passed string is checked for the cancelthisbooking
     * marker to choose which dialog gets its buttons back, and any other string resets the start
     * dialog.
     */
    @Override
    public void getNullHttpResponse(String output) {
        if (output.contains("cancelthisbooking"))
            cancelTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
        else
            startTransitDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
        Toast.makeText(context, context.getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in onBindViewHolder and is unboxed here.
        final int id = (int)v.getTag();
        switch(v.getId()) {
            case R.id.cancelReserveBtn:
                cancelTransit(id);
                break;
            // ACTION_DIAL only opens the dialer with the passenger's number filled in, and the
            // user still places the call. The dialog dismisses only after the dialer intent has
            // been started.
            case R.id.callPassenger:
                final ReserveObject reserveObject = list.get(id);
                final YesNoDialog yesNoDialog = new YesNoDialog(context, context.getString(R.string.ask_call_passenger));
                yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                    @Override
                    public void okClicked() {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + reserveObject.getPassenger_tel()));
                        context.startActivity(intent);
                        yesNoDialog.dismiss();
                    }

                    @Override
                    public void cancelClicked() {

                    }
                });
                yesNoDialog.show();
                break;
            case R.id.msgPassenger:
                showChatDialog(list.get(id));
                break;
            case R.id.startTransitBtn:
                startTransit(id);
                break;
            // The second destination is passed only if it passes the same test as in
            // onBindViewHolder; otherwise WazeDialog gets an empty string.
            case R.id.wazeBtn:
                ReserveObject obj = list.get(id);
                String two_dst_coord = "";
                if(obj.getTwo_dst() != null && !obj.getTwo_dst().equals("") && !obj.getTwo_dst().equals("0.0") && !obj.getTwo_dst().equals("0,0"))
                    two_dst_coord = obj.getTwo_dst();
                WazeDialog wazeDialog = new WazeDialog(context, obj.getSrc(), obj.getDst(), two_dst_coord, false);
                wazeDialog.show();
                break;
            // The whole ReserveObject goes into the intent extra, which requires it to be
            // Serializable or Parcelable for putExtra to accept it.
            case R.id.mapBtn:
                ReserveObject mapReserve = list.get(id);
                Intent intent = new Intent(context, MapActivity.class);
                intent.putExtra("ReserveObject", mapReserve);
                context.startActivity(intent);
                break;
        }

    }

    /**
     * Scans every row for the reserve id, so each matching booking gets the message. A count of 2
     * becomes 3, the badge rebinds to "3", and the chat dialog is opened before the message is
     * passed to it.
     */
    public void arrivedNewMsg(int reserveId, String msg) {
        int cnt = 0;
        for(ReserveObject ro : list) {
            if(ro.getReserveId() == reserveId) {
                ro.setMsg_count(ro.getMsg_count() + 1);
                // cnt follows the loop's position, so set writes the same object back to its own
                // slot.
                list.set(cnt, ro);
                notifyDataSetChanged();
                showChatDialog(ro);
                ro.getMessageToPassengerDialogFromReserveList().receiveNewMsg(msg);
            }
            cnt++;
        }
    }
    /**
     * One chat dialog is created lazily per booking and kept on the ReserveObject, so later opens
     * reuse it. show is called only when it is not already showing.
     */
    void showChatDialog(ReserveObject reserveObject) {
        if(reserveObject.getMessageToPassengerDialogFromReserveList() == null)
            reserveObject.setMessageToPassengerDialogFromReserveList(new MessageToPassengerDialogFromReserveList(context, reserveObject));
        if(!reserveObject.getMessageToPassengerDialogFromReserveList().isShowing())
            reserveObject.getMessageToPassengerDialogFromReserveList().show();
    }
}
