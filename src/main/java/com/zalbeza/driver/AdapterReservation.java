/*
 * Shows a driver's reserved bookings in a RecyclerView and lets the driver act on each one.
 * onBindViewHolder fills a row from a ReserveMarkerObject, hides optional sections, and tags each
 * button with the booking id, the passenger phone or the row position. The single onClick then
 * routes each click by view id. Cancel and start ask for confirmation and run BookingActionTask,
 * which posts the action to the driver endpoint off the UI thread. Back on the UI thread it either
 * removes the row or fills the shared ProductProperty.TransitInfo fields and opens the in-transit
 * screen, while the navigate button builds a chooser of map apps through openNavigator.
 */
package com.zalbeza.driver;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolix.driver.R;
import com.obnolix.driver.DataUtils.ChangeDate;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is the click listener for every row button, so all four buttons share one onClick
 * that tells them apart by view id and reads their data from the view tag set in onBindViewHolder.
 */
public class AdapterReservation extends RecyclerView.Adapter<AdapterReservation.MyViewHolder> implements View.OnClickListener{
    private Context context;
    private List<ReserveMarkerObject> list;
    /**
     * Sends the form request for BookingActionTask; one instance serves every task this adapter
     * starts.
     */
    HttpHandler httpHandler;
    /**
     * Holds the last error dialog shown after a cancel so the OK button inside it can dismiss it;
     * each new error dialog replaces it.
     */
    Dialog dialog;

    public AdapterReservation(Context context, List<ReserveMarkerObject> list) {
        this.context = context;
        this.list = list;
        httpHandler = new HttpHandler();
    }

    /**
     * Caches the row's views once per inflated layout so binding does not repeat findViewById; the
     * LinearLayout fields are the containers whose visibility toggles the optional sections.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView srcTxt, dstTxt, dst2Txt, returnTxt, dateTxt, timeTxt, pricaTxt, pauseTxt, zojTxt, trafficTxt, nameTxt, pause_label;
        Button cancelTransitBtn, callBtn, startTransitBtn, wazeBtn;
        LinearLayout dst2Layout, trafficLayout, zojLayout, pauseLayout, returnLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            srcTxt = (TextView) itemView.findViewById(R.id.srcTxt);
            dstTxt = (TextView) itemView.findViewById(R.id.dstTxt);
            dst2Txt = (TextView) itemView.findViewById(R.id.dst2Txt);
            returnTxt = (TextView) itemView.findViewById(R.id.returnTxt);
            pauseTxt = (TextView) itemView.findViewById(R.id.pauseTxt);
            zojTxt = (TextView) itemView.findViewById(R.id.zojTxt);
            trafficTxt = (TextView) itemView.findViewById(R.id.trafficTxt);
            dateTxt = (TextView) itemView.findViewById(R.id.dateTxt);
            timeTxt = (TextView) itemView.findViewById(R.id.timeTxt);
            nameTxt = (TextView) itemView.findViewById(R.id.nameTxt);
            pricaTxt = (TextView) itemView.findViewById(R.id.pricaTxt);
            cancelTransitBtn = (Button) itemView.findViewById(R.id.cancelTransitBtn);
            callBtn = (Button) itemView.findViewById(R.id.callBtn);
            startTransitBtn = (Button) itemView.findViewById(R.id.startTransitBtn);
            wazeBtn = (Button) itemView.findViewById(R.id.waze);
            pause_label = (TextView) itemView.findViewById(R.id.pause_label);
            dst2Layout = (LinearLayout) itemView.findViewById(R.id.dst2Layout);
            trafficLayout = (LinearLayout) itemView.findViewById(R.id.trafficLayout);
            zojLayout = (LinearLayout) itemView.findViewById(R.id.zojLayout);
            pauseLayout = (LinearLayout) itemView.findViewById(R.id.pauseLayout);
            returnLayout = (LinearLayout) itemView.findViewById(R.id.returnLayout);


        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_reservation, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Every optional section sets both its visible and its gone state because holders are reused:
     * a row that hid a section must show it again when it is rebound to a booking that has one.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.nameTxt.setText(list.get(position).getPassenger_name());
        holder.srcTxt.setText(list.get(position).getSrc_title());
        holder.dstTxt.setText(list.get(position).getDst_title());
        // The returned flag is a string and only "0" means no return trip; any other value,
        // including an empty string, shows the section.
        holder.returnTxt.setText(list.get(position).getReturned().equals("0") ? context.getString(R.string.nothave) : context.getString(R.string.have));
        if (list.get(position).getReturned().equals("0")) {
            holder.returnLayout.setVisibility(View.GONE);
        } else {
            holder.returnLayout.setVisibility(View.VISIBLE);
        }

        // An empty second-destination title means there is none; the text is still set to the
        // not-have string even though its layout is hidden.
        if (list.get(position).getTwo_dst_title().equals("")) {
            holder.dst2Txt.setText(context.getString(R.string.nothave));
            holder.dst2Layout.setVisibility(View.GONE);
        } else {
            holder.dst2Txt.setText(list.get(position).getTwo_dst_title());
            holder.dst2Layout.setVisibility(View.VISIBLE);
        }

        // Tags carry each button's payload to onClick: cancel gets the booking id string, call
        // gets the phone number, and start and navigate get the row position as a boxed Integer,
        // which onClick casts back to int.
        holder.cancelTransitBtn.setTag(list.get(position).getId());
        holder.callBtn.setTag(list.get(position).getPassenger_tel());
        holder.startTransitBtn.setTag(position);
        holder.wazeBtn.setTag(position);
        holder.cancelTransitBtn.setOnClickListener(this);
        holder.callBtn.setOnClickListener(this);
        holder.startTransitBtn.setOnClickListener(this);
        holder.wazeBtn.setOnClickListener(this);


        // start_time must be a date, a space, then a time, with the date made of three
        // dash-separated numbers. For such a value the first split keeps the date, the second
        // yields year, month and day strings, and Integer.valueOf turns them into the Gregorian
        // numbers converted to the Persian calendar. A value without a space or with fewer than
        // three date parts throws ArrayIndexOutOfBoundsException.
        String[] gregorian_date = list.get(position).getStart_time().split(" ")[0].split("-");
        ChangeDate changeDate = new ChangeDate();
        changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]), Integer.valueOf(gregorian_date[1]), Integer.valueOf(gregorian_date[2]));
        String persian_date = changeDate.toString();
        holder.dateTxt.setText(persian_date);
        // The time column shows the text after the first space unchanged, including seconds if the
        // server sends them.
        holder.timeTxt.setText(list.get(position).getStart_time().split(" ")[1]);

        holder.pricaTxt.setText(list.get(position).getPrice() + " " + context.getString(R.string.toman));
        holder.pauseTxt.setText(list.get(position).getPause_minutes());
        // in_order equal to "1" swaps the label to the in-order pause text; the minutes shown
        // beside it come from the same pause field either way.
        holder.pause_label.setText(list.get(position).getIn_order().equals("1") ? context.getString(R.string.inorder_pause_str) : context.getString(R.string.pause_str));

        // pause_minutes must parse as an integer, otherwise parseInt throws NumberFormatException;
        // zero or a negative number hides the pause section.
        if (Integer.parseInt(list.get(position).getPause_minutes()) > 0) {
            holder.pauseLayout.setVisibility(View.VISIBLE);
        } else holder.pauseLayout.setVisibility(View.GONE);

        // The traffic flag and the even-odd flag below both use "1" for present; any other string
        // hides the section and sets the not-have text.
        if (list.get(position).getTrafic().equals("1")) {
            holder.trafficLayout.setVisibility(View.VISIBLE);
            holder.trafficTxt.setText(context.getString(R.string.have));
        } else {
            holder.trafficLayout.setVisibility(View.GONE);
            holder.trafficTxt.setText(context.getString(R.string.nothave));
        }

        if (list.get(position).getEven_or_odd().equals("1")) {
            holder.zojTxt.setText(context.getString(R.string.have));
            holder.zojLayout.setVisibility(View.VISIBLE);
        } else {
            holder.zojTxt.setText(context.getString(R.string.nothave));
            holder.zojLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Dispatches by view id. Call opens the dialer with the number filled in, cancel and start ask
     * for confirmation before contacting the server, and navigate offers source and destination
     * choices. ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callBtn:
                String tel = (String) v.getTag();

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + tel));
                context.startActivity(intent);

                break;

            case R.id.cancelTransitBtn:
                // The booking id is captured as final so the dialog's positive button can still
                // use it after this method returns.
                final String tag = (String) v.getTag();
                AlertDialog.Builder build = new AlertDialog.Builder(context);
                build.setCancelable(false);
                build.setTitle("");
                build.setMessage(context.getString(R.string.ask_cancel_reserve));
                build.setPositiveButton(context.getString(R.string.yes_str), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel passes "0" as the position argument; the cancel branch of
                        // BookingActionTask finds the row by booking id, so that position is not
                        // read.
                        new BookingActionTask().execute("cancelthisbooking", tag, String.valueOf(0));
                        dialog.cancel();
                    }
                });

                build.setNegativeButton(context.getString(R.string.no_str), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                build.create().show();
                break;

            case R.id.startTransitBtn:
                // This position indexes list twice: once on confirm to read the booking id, and
                // again in onPostExecute to copy the booking's fields. The list must not shift
                // between those moments for both reads to hit the same booking.
                final int position = (int) v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle("");
                builder.setMessage(context.getString(R.string.start_work_str));
                builder.setPositiveButton(context.getString(R.string.yes_str), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new BookingActionTask().execute("startthisbooking", list.get(position).getId(), String.valueOf(position));
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton(context.getString(R.string.no_str), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.create().show();

                break;

            case R.id.waze:
                int itemPosition = (int) v.getTag();
                // The booking is captured so the dialog's destination buttons can read its
                // coordinates when pressed.
                final ReserveMarkerObject reserveMarkerObject = list.get(itemPosition);
                android.app.AlertDialog.Builder promptDialog = new android.app.AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View convertView = (View) inflater.inflate(R.layout.waze_layout, null);
                promptDialog.setView(convertView);
                promptDialog.setCancelable(true);
                // show() returns the dialog itself, kept as d so each button can close it after
                // launching navigation.
                final Dialog d = promptDialog.show();
                Button goSrcBtn = (Button) convertView.findViewById(R.id.goSrcBtn);
                Button goDstBtn = (Button) convertView.findViewById(R.id.goDstBtn);
                Button goDst2Btn = (Button) convertView.findViewById(R.id.goDst2Btn);
                // The second-destination button is hidden when two_dst is empty or one of the two
                // all-zero coordinate spellings, the values this code treats as no second stop.
                if(reserveMarkerObject.getTwo_dst().equals("") || reserveMarkerObject.getTwo_dst().equals("0.0")
                        ||reserveMarkerObject.getTwo_dst().equals("0,0")){
                    goDst2Btn.setVisibility(View.GONE);
                }else{
                    goDst2Btn.setVisibility(View.VISIBLE);
                }
                goSrcBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedLatLng = reserveMarkerObject.getSrc();
                        openNavigator(selectedLatLng);
                        d.dismiss();
                    }
                });
                goDstBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String selectedLatLng = reserveMarkerObject.getDst();
                        openNavigator(selectedLatLng);
                        d.dismiss();
                    }
                });

                goDst2Btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String selectedLatLng = reserveMarkerObject.getTwo_dst();
                        openNavigator(selectedLatLng);
                        d.dismiss();
                    }
                });

                break;
        }
    }

    /**
     * Posts a booking action to the driver endpoint off the main thread and applies the result on
     * it. execute takes three strings in order: the action name, the booking id, and the row
     * position as decimal text. Like any AsyncTask, each instance runs only once.
     */
    public class BookingActionTask extends AsyncTask<String, Void, JSONObject> {
        private String action;
        private String bookingId;
        private String position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        @SuppressLint("WrongViewCast")
        protected JSONObject doInBackground(String... params) {
            // The parameters are kept in fields because onPostExecute runs later and needs the
            // action, booking id and position.
            action = params[0];
            bookingId = params[1];
            position = params[2];
            // Login credentials come from the userPref preferences; missing keys fall back to
            // empty strings, which are sent as they are.
            SharedPreferences userPref = context.getSharedPreferences("userPref",Context.MODE_PRIVATE);
            String userName = userPref.getString("USERNAME","");
            String password = userPref.getString("PASSWORD","");
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("tel", userName)
                    .addFormDataPart("password", password)
                    .addFormDataPart("action", params[0])
                    .addFormDataPart("booking_id", params[1])
                    .build();

            // The result is treated as raw JSON text. A null result, or text that fails to parse,
            // leaves jsonObject null, which onPostExecute reports as a connection problem.
            String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);
            JSONObject jsonObject = null;
            if (returnedResp != null) {
                try {
                    jsonObject = new JSONObject(returnedResp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Runs on the main thread, so it may change the list, the adapter and dialogs. A
            // JSONException from any getString on a missing key is caught below and only printed,
            // which stops handling at that point.
            if (jsonObject != null) {
                try {
                    // Only status "ok" counts as success; any other status shows the server's msg
                    // as a toast and changes nothing.
                    if (jsonObject.getString("status").equals("ok")) {
                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                        // Start copies the booking into the static ProductProperty.TransitInfo
                        // fields. Coordinates, titles and passenger data come from the list item,
                        // while payment_mode and the transit id come from the server response. A
                        // missing key throws JSONException after earlier fields are already
                        // written, so the activity is not started, and a non-numeric string makes
                        // parseInt throw NumberFormatException, which is not caught here.
                        if (action.equals("startthisbooking")) {
                            ReserveMarkerObject reserveMarkerObject = list.get(Integer.parseInt(position));
                            ProductProperty.TransitInfo.dst_coord = reserveMarkerObject.getDst();
                            ProductProperty.TransitInfo.src_coord = reserveMarkerObject.getSrc();
                            ProductProperty.TransitInfo.dst2_coord = reserveMarkerObject.getTwo_dst();
                            ProductProperty.TransitInfo.src_title = reserveMarkerObject.getSrc_title();
                            ProductProperty.TransitInfo.dst_title = reserveMarkerObject.getDst_title();
                            ProductProperty.TransitInfo.dst2_title = reserveMarkerObject.getTwo_dst_title();
                            ProductProperty.TransitInfo.pause_minutes = Integer.parseInt(reserveMarkerObject.getPause_minutes());
                            ProductProperty.TransitInfo.payment_mode = Integer.parseInt(jsonObject.getString("payment_mode"));
                            ProductProperty.TransitInfo.price = Integer.parseInt(reserveMarkerObject.getPrice());
                            ProductProperty.TransitInfo.p_price = Integer.parseInt(reserveMarkerObject.getP_price());
                            ProductProperty.TransitInfo.in_order = Integer.parseInt(reserveMarkerObject.getIn_order());
                            ProductProperty.TransitInfo.distance = reserveMarkerObject.getDistance();
                            ProductProperty.TransitInfo.returned = Integer.parseInt(reserveMarkerObject.getReturned());
                            ProductProperty.TransitInfo.passenger_tel = reserveMarkerObject.getPassenger_tel();
                            ProductProperty.TransitInfo.passenger_name = reserveMarkerObject.getPassenger_name();
                            ProductProperty.TransitInfo.id = Integer.parseInt(jsonObject.getString("id"));
                            // The shared TransitInfo fields are all assigned before the InTransit
                            // activity starts, so it reads the new transit.
                            context.startActivity(new Intent(context, com.obnolix.driver.InTransitActivity.class));
                        } else if (action.equals("cancelthisbooking")) {
                            // i counts items in step with the for-each loop so that a match can be
                            // removed by index.
                            int i = 0;
                            for (ReserveMarkerObject reserveMarkerObject : list) {
                                // Matches by booking id rather than position, since rows may have
                                // moved since the tap; if nothing matches, the list stays
                                // unchanged.
                                if (reserveMarkerObject.getId().equals(bookingId)) {
                                    list.remove(i);
                                    // notifyDataSetChanged rebinds every row, which also refreshes
                                    // the position tags on the start and navigate buttons after
                                    // the shift.
                                    notifyDataSetChanged();

                                    // A non-empty err_msg alongside an ok status is shown in a
                                    // modal info dialog after the row is removed; an empty string
                                    // shows nothing.
                                    if (!jsonObject.getString("err_msg").equals("")) {
                                        android.app.AlertDialog.Builder promptDialog = new android.app.AlertDialog.Builder(context);
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        final View convertView = (View) inflater.inflate(R.layout.alert_info, null);
                                        TextView infoTxt = (TextView) convertView.findViewById(R.id.infoTxt);
                                        infoTxt.setText(jsonObject.getString("err_msg"));
                                        Button okBtn = (Button) convertView.findViewById(R.id.okBtn);
                                        okBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        // Back presses and outside touches cannot close the
                                        // dialog, so the OK button, which dismisses the dialog
                                        // field, is the only way out. The field is assigned on
                                        // show, before any click can reach that button.
                                        promptDialog.setView(convertView);
                                        promptDialog.setCancelable(false);
                                        dialog = promptDialog.show();
                                    }

                                    // This break is required: continuing a for-each over a
                                    // fail-fast list such as ArrayList after remove would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                                i++;
                            }
                        }
                    } else {
                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Null here means no response or unparseable text, and both are reported as a
                // connectivity problem.
                Toast.makeText(context, context.getString(R.string.check_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a chooser of apps that can navigate to latLng. The coordinate string is inserted
     * unchanged into three URIs, tried in order: a navigator-specific scheme, a navigation scheme
     * and the generic geo: form. Each package appears only once, carrying the intent for the first
     * URI it handles. So a package that answers both the first and third URI is offered only with
     * the first.
     */
    void openNavigator(String latLng){

        String urlWaze = "waze://?ll=" + latLng + "&navigate=yes";
        String urlGoogle = "google.navigation:q=" + latLng;
        String urlGeo = "geo:"+latLng+"?q="+latLng;
        String[] urls = {urlWaze, urlGoogle, urlGeo};

        List<Intent> shareIntentsLists = new ArrayList<Intent>();
        List<String> pkgLists = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();

        for (int i = 0; i < urls.length; i++) {

            // query all activity's with same intent and url with different packages....
            final Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(urls[i]));
            // Lists the activities that declare they can view this URI; a URI no app handles
            // yields an empty list and is skipped.
            List<ResolveInfo> resInfos = packageManager
                    .queryIntentActivities(browserIntent, 0);

            // skip urls that no activity can handle
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {

                    String packageName = resInfo.activityInfo.packageName;
                    // Two packages are filtered out: one for every URI, and the other only for the
                    // first URI, so that it can still appear through a later URI.
                    if (!packageName.toLowerCase().equals("cab.snapp.passenger")  &&
                            !(packageName.equals("org.rajman.neshan.traffic.tehran.navigator") && i == 0 )) {

                        // if activity not exist in pkgLists go to prepare intent
                        boolean res = false;
                        // Searches the packages already added so only the first intent found for a
                        // package is kept; later URIs for the same package are dropped.
                        for (String pkg : pkgLists) {
                            if (pkg.equals(packageName)) {
                                res = true;
                                break;
                            }
                        }

                        if(!res) {

                            // reset intent to empty and prepare it
                            Intent intent = new Intent();
                            // Setting the component, action, data and package pins the intent to
                            // the one activity found, so its chooser entry opens that activity
                            // with this URI.
                            intent.setComponent(new ComponentName(packageName,
                                    resInfo.activityInfo.name));
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(urls[i]));
                            intent.setPackage(packageName);

                            // put it into list
                            shareIntentsLists.add(intent);
                            pkgLists.add(packageName);
                        }
                    }
                }
            }
        }

        // if shareIntent is not empty....
        if (!shareIntentsLists.isEmpty()) {
            // create chooser
            Intent chooserIntent = Intent.createChooser(
                    shareIntentsLists.remove(0), context.getString(R.string.choose_ypur_nav_app));

            // add other shareIntent list to chooser as Extra Intent
            chooserIntent
                    .putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            shareIntentsLists
                                    .toArray(new Parcelable[] {}));
            // The first collected intent becomes the chooser's target and the rest go into
            // EXTRA_INITIAL_INTENTS, so three collected intents become one target plus two extras.
            // Removing the first keeps it from being listed twice.
            context.startActivity(chooserIntent);
        } else {
            // When no app handles any of the URIs, the user sees nothing; only a log line is
            // written.
            Log.e("Error", "No Apps can perform your task");
        }
    }


    /**
     * Reads the system location mode, taking LOCATION_MODE_OFF when the setting is absent. Any
     * mode other than off counts as on; in that case it also broadcasts close_popup before
     * returning true, and when off it returns false without broadcasting.
     */
    boolean GPSIsOn() {
        int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);

        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            Intent i = new Intent("close_popup");
            context.sendBroadcast(i);
            return true;
        } else return false;
    }
}
