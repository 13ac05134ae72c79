/*
 * Driver home screen: it shows the driver's code, credit, trip count, distance and average rate
 * from the static Driver.DriverInfo, and switches between a not-working look ("0") and a working
 * look based on the "driverStatus" preference. Card clicks open dialogs or activities, and ending
 * work goes through a confirm dialog and HttpHandler. The reply comes back in getHttpResponse or
 * getNullHttpResponse, which rewrites the preference and Driver.DriverInfo. When no driver code is
 * loaded, onCreateView logs in again with stored credentials. Each status redraw tells the host
 * activity, through Form1FragmentInterface, to refresh its menu.
 */
package com.obnolix.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obnolix.driver.ChooseFavoritePlaceActivity;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.FontFitTextView;
import com.obnolix.driver.ObnolixApplication;
import com.obnolix.driver.HttpHandler;
import com.obnolix.driver.MapActivity;
import com.obnolix.driver.R;
import com.obnolix.driver.ReservesListActivity;
import com.obnolix.driver.SharedPreferencesManager;
import com.obnolix.driver.WebViewActivity;
import com.obnolix.driver.custom.LoadingYesNoDialog;
import com.obnolix.driver.custom.TripSettingDialog;
import com.github.ybq.android.spinkit.SpinKitView;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Form1Fragment extends Fragment implements TripSettingDialog.TripSettingDialogInterface,View.OnClickListener,HttpHandler.HttpResponseInterface {

    private View view;
    /**
     * Set in onAttach only when the host activity implements the interface. setDriverStatus and
     * the support and menu clicks call through it.
     */
    Form1FragmentInterface form1FragmentInterface;
    TextView driverCodeTxt,driverCodeTitleTxt,driverCreditTxt,workStatusTxt;
    /**
     * Created lazily and shared by the relogin in onCreateView and the end-work request. Both
     * report back to this fragment's HttpResponseInterface methods.
     */
    HttpHandler httpHandler;
    CardView startWorkCardView,tripSettingCardView,bannerView,
            openMap,openReserveList,requestNewFavoriteTrip;
    ImageView powerImg,callToSupport,menuImg;
    NetworkImageView bannerImg,driverFillAvatarImg;
    SpinKitView loadingbarCode,loadingbarCredit,loadingbarTCount,loadingbarDistance,loadingbarRate;
    FontFitTextView totalTransitTxt,totalDistanceTxt,avgRateTxt,settingTxt,mapTxt,
            reserveListTxt,receiveTxt;
    FontFitTextView scoreTxt,kilometerTxt,tripCountTxt;
    /**
     * A new dialog is built for each end-work click. The HTTP callbacks use that same instance to
     * restore its buttons and to dismiss it.
     */
    LoadingYesNoDialog endWorkDialog;
    View seperatorView;
    /**
     * Last status read from the "driverStatus" preference. Every reader reloads it before testing,
     * so the "0" initial value only matters before the first read.
     */
    String driverStatus="0";
    /**
     * Rebuilt in every onCreateView; the avatar and the banner image both load through it.
     */
    ImageLoader mImageLoader;
    /**
     * Holds the most recently built intro. onClick checks it to drop some card clicks while an
     * intro is on screen.
     */
    SpotlightView spotLight;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A ClassCastException is caught and discarded, so form1FragmentInterface keeps its
            // previous value when the activity does not implement the interface.
            form1FragmentInterface= (Form1FragmentInterface) activity;
        }
        catch (ClassCastException e) {
            e.getMessage();
        }
    }

    public interface Form1FragmentInterface {
        void updateMenuInfo();
        void openRightSlideMenu();
        void callToSupport();
    }

    /**
     * When the fragment is shown again after being hidden, its values are redrawn from
     * Driver.DriverInfo, which may have changed while it was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateDriverInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view=inflater.inflate(R.layout.form1, container, false);

        driverCodeTxt=view.findViewById(R.id.driverCodeTxt);
        driverCreditTxt=view.findViewById(R.id.driverCreditTxt);
        startWorkCardView=view.findViewById(R.id.startWorkCardView);
        tripSettingCardView=view.findViewById(R.id.tripSettingCardView);
        bannerView=view.findViewById(R.id.bannerView);
        bannerImg=view.findViewById(R.id.bannerImg);
        driverFillAvatarImg=view.findViewById(R.id.driverFillAvatarImg);
        openMap=view.findViewById(R.id.openMap);
        openReserveList=view.findViewById(R.id.openReserveList);
        workStatusTxt=view.findViewById(R.id.workStatusTxt);
        driverCodeTitleTxt=view.findViewById(R.id.driverCodeTitleTxt);

        loadingbarCode=view.findViewById(R.id.loadingbarCode);
        loadingbarCredit=view.findViewById(R.id.loadingbarCredit);
        loadingbarTCount=view.findViewById(R.id.loadingbarTCount);
        loadingbarDistance=view.findViewById(R.id.loadingbarDistance);
        loadingbarRate=view.findViewById(R.id.loadingbarRate);

        totalTransitTxt=view.findViewById(R.id.totalTransitTxt);
        totalDistanceTxt=view.findViewById(R.id.totalDistanceTxt);
        settingTxt=view.findViewById(R.id.settingTxt);
        powerImg=view.findViewById(R.id.powerImage);
        scoreTxt=view.findViewById(R.id.scoreTxt);
        kilometerTxt=view.findViewById(R.id.kilometerTxt);
        tripCountTxt=view.findViewById(R.id.tripCountTxt);
        callToSupport=view.findViewById(R.id.callToSupport);
        menuImg=view.findViewById(R.id.menuImg);
        mapTxt=view.findViewById(R.id.mapTxt);
        seperatorView=view.findViewById(R.id.seperatorView);

        requestNewFavoriteTrip=view.findViewById(R.id.requestNewFavoriteTrip);
        reserveListTxt=view.findViewById(R.id.reserveListTxt);
        receiveTxt=view.findViewById(R.id.receiveTxt);
        avgRateTxt=view.findViewById(R.id.avgRateTxt);

        // All seven clickable views share one listener, and onClick dispatches on the view id.
        tripSettingCardView.setOnClickListener(this);
        startWorkCardView.setOnClickListener(this);
        openReserveList.setOnClickListener(this);
        openMap.setOnClickListener(this);
        callToSupport.setOnClickListener(this);
        menuImg.setOnClickListener(this);
        requestNewFavoriteTrip.setOnClickListener(this);


        // Each view creation makes a new image cache on one request queue, started once. The
        // LruCache counts entries, not bytes, so it holds at most 10 bitmaps.
        RequestQueue mRequestQueue = ObnolixApplication.getRequestQueue(getActivity());
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });


        // A null driver code triggers a relogin. Its reply lands in getHttpResponse with action
        // "login", which fills in the code and credit.
        if(Driver.DriverInfo.driver_code!=null) {
            driverCodeTxt.setText(Driver.DriverInfo.driver_code);
        }
        else {
            ((ObnolixApplication)getActivity().getApplication()).changeLanguage(getActivity());
            // If nothing is stored, empty strings are sent as the credentials.
            String username=SharedPreferencesManager.read("USERNAME","");
            String password=SharedPreferencesManager.read("PASSWORD","");
            if(httpHandler==null) {
                httpHandler=new HttpHandler(getActivity(),this);
            }
            httpHandler.tryToLoginDriver(username,password);
        }

            // These run before the login reply arrives, so they draw whatever Driver.DriverInfo
            // holds at this moment.
            setDriverImageBanner();
            updateDriverInfo();

        ObnolixApplication app=((ObnolixApplication)getActivity().getApplication());
        try {
            // changeView gets the whole inflated tree; a JSONException from it is only printed.
            app.changeView(getActivity(),view);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showExtraLinkPopup();
        // Starts the intro on the menu button. The listener chain only continues from the
        // "startWorkCardView" and "requestNewFavoriteTrip" ids, so a click on this one ends the
        // chain.
        showIntro(menuImg,"menuImg",getString(R.string.filter_menu_header_str),"");


        return view;
    }
    void setDriverImageBanner() {
        // With no stored AVATAR, null is passed to setImageUrl as the URL.
        String avatar=SharedPreferencesManager.read("AVATAR",null);
        driverFillAvatarImg.setImageUrl(avatar,mImageLoader);
    }

    /**
     * loadersVisibility applies to the five spinners and valuesVisibility to the five value fields.
     * For example, (VISIBLE, INVISIBLE) shows the spinners while data loads.
     */
    public void showProgressbar(int loadersVisibility,int valuesVisibility) {
        if(isAdded()) {
            loadingbarCode.setVisibility(loadersVisibility);
            loadingbarCredit.setVisibility(loadersVisibility);
            loadingbarTCount.setVisibility(loadersVisibility);
            loadingbarDistance.setVisibility(loadersVisibility);
            loadingbarRate.setVisibility(loadersVisibility);

            driverCodeTxt.setVisibility(valuesVisibility);
            driverCreditTxt.setVisibility(valuesVisibility);
            totalTransitTxt.setVisibility(valuesVisibility);
            totalDistanceTxt.setVisibility(valuesVisibility);
            avgRateTxt.setVisibility(valuesVisibility);
        }
    }

    /**
     * Credit is first set as plain text and then overwritten by setDriverCredit with grouped
     * digits. The trip count, distance and rate are converted with string concatenation.
     */
    public void updateDriverInfo() {
        if(isAdded()) {
            driverCreditTxt.setText(Driver.DriverInfo.credit + " " + getActivity().getString(R.string.toman_str));
            setDriverCredit(Driver.DriverInfo.credit,driverCreditTxt);
            totalTransitTxt.setText(Driver.DriverInfo.total_transit + "");
            totalDistanceTxt.setText(Driver.DriverInfo.total_distance + "");
            avgRateTxt.setText(Driver.DriverInfo.avg_rate+"");
            // Ends with a status redraw, which also calls updateMenuInfo on the host.
            setDriverStatus();
        }
    }

    public void setDriverStatus() {
        if(isAdded()) {
            driverStatus = SharedPreferencesManager.read("driverStatus", "0");
            // "0" means not working: start_work text on white with a black icon. Any other value
            // shows end_work on the accent color with white text and icon.
            if (driverStatus.equals("0")) {
                workStatusTxt.setText(getString(R.string.start_work));
                seperatorView.setBackgroundColor(Color.parseColor("#9E9E9E"));
                workStatusTxt.setTextColor(Color.parseColor("#000000"));
                powerImg.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
                startWorkCardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                workStatusTxt.setText(getString(R.string.end_work));
                seperatorView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                workStatusTxt.setTextColor(Color.parseColor("#FFFFFF"));
                powerImg.setImageResource(R.drawable.ic_power_settings_new_white_24dp);
                startWorkCardView.setCardBackgroundColor(Color.parseColor("#0ebbcf"));
            }
            // Called on both branches, so the host menu is refreshed after every redraw.
            form1FragmentInterface.updateMenuInfo();
        }
    }

    @Override
    public void startWorkClicked() {
        if(isAdded()) {
            driverCodeTxt.setText(Driver.DriverInfo.driver_code);
            setDriverStatus();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startWorkCardView:
                // The spotlight is built with performClick(true), so touching its target can land
                // here. The click is dropped while the intro is shown.
                if(spotLight!=null && spotLight.isShown()) {
                    return;
                }

                driverStatus=SharedPreferencesManager.read("driverStatus","0");
                // When not working, the trip setting dialog is used to start work. Otherwise a
                // confirm dialog asks before ending work.
                if(driverStatus.equals("0")) {
                    final TripSettingDialog dlg=new TripSettingDialog(getActivity(),this,getActivity());
                    dlg.show();
                }
                else {
                    endWorkDialog=new LoadingYesNoDialog(getActivity(),getString(R.string.ask_finish_work));
                    endWorkDialog.setOnClickListenerOfButtons(new LoadingYesNoDialog.OnClickListenerOfButtons() {
                        @Override
                        public void okClicked() {
                            // Swaps the dialog's buttons for its spinner; both HTTP callbacks swap
                            // them back.
                            endWorkDialog.showProgressbar(View.INVISIBLE,View.VISIBLE);
                            if(httpHandler==null) {
                                httpHandler=new HttpHandler(getActivity(),Form1Fragment.this);
                            }
                            // The reply arrives under an action other than "login", and
                            // getHttpResponse treats that as the end-of-work result.
                            httpHandler.startWork(null,null,true,null,null,null,null);
                        }

                        @Override
                        public void cancelClicked() {

                        }
                    });
                    endWorkDialog.show();
                }
                break;

            case R.id.tripSettingCardView:
                driverStatus=SharedPreferencesManager.read("driverStatus","0");
                // Unlike the other cases, this one tests for "1", so a stored value other than "0"
                // and "1" shows the error toast here but counts as working elsewhere.
                if(driverStatus.equals("1")) {
                    final TripSettingDialog dlg=new TripSettingDialog(getActivity(),this,getActivity());
                    dlg.show();
                }
                else {
                    Toast.makeText(getActivity(),getString(R.string.change_setting_error),Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.openReserveList:
                if(spotLight!=null && spotLight.isShown()) {
                    return;
                }

                Intent intent =new Intent(getActivity(),ReservesListActivity.class);
                startActivity(intent);
                break;

            case R.id.openMap:
                // The map opens without the spotlight check used by the neighbouring cases.
                Intent intent2=new Intent(getActivity(),MapActivity.class);
                startActivity(intent2);
                break;

            case R.id.callToSupport:
                form1FragmentInterface.callToSupport();
                break;

            case R.id.menuImg:
                form1FragmentInterface.openRightSlideMenu();
            break;

            case R.id.requestNewFavoriteTrip:
                if(spotLight!=null && spotLight.isShown()) {
                    return;
                }
                driverStatus=SharedPreferencesManager.read("driverStatus","0");
                // Picking a favorite trip needs a working status; otherwise the start_work string
                // is shown as a toast.
                if(driverStatus.equals("0")) {
                    Toast.makeText(getActivity(),getString(R.string.start_work),Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent3=new Intent(getActivity(),ChooseFavoritePlaceActivity.class);
                    startActivity(intent3);
                }
                break;
        }
    }

    @Override
    public void getHttpResponse(String action, String response) {
        // Replies that arrive after the fragment is detached are dropped, since getActivity() and
        // getString need an attached fragment.
        if(isAdded()) {
            // The login reply only redraws code and credit, because HttpHandler is expected to
            // have filled Driver.DriverInfo before calling back.
            if (action.equals("login")) {
                driverCodeTxt.setText(Driver.DriverInfo.driver_code);
                driverCreditTxt.setText(Driver.DriverInfo.credit + " " + getActivity().getString(R.string.toman_str));
                setDriverCredit(Driver.DriverInfo.credit, driverCreditTxt);
            } else {
                try {
                    // Restores the buttons before parsing, so they come back whatever the reply
                    // holds.
                    endWorkDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                    JSONObject result = new JSONObject(response);
                    String status = result.getString("status");
                    // A status other than "ok" leaves the dialog open with its buttons restored;
                    // the redraw after the try block still runs.
                    if (status.equals("ok")) {
                        Driver.DriverInfo.driverstatus = "0";
                        // The in-memory and stored statuses are both set to "0", so
                        // setDriverStatus below picks the not-working look.
                        SharedPreferencesManager.write("driverStatus", "0");
                        ObnolixApplication app = (ObnolixApplication) getActivity().getApplication();
                        app.startLocationService();
                        // The reply must carry driver_code; if it is missing, a JSONException
                        // jumps to the catch after the status has already been written.
                        Driver.DriverInfo.driver_code =result.getString("driver_code");
                        driverCodeTxt.setText(Driver.DriverInfo.driver_code);
                        setDriverStatus();
                        Toast.makeText(getActivity(), result.getString("msg"), Toast.LENGTH_SHORT).show();
                        // On ending work, these five stored flags are reset to false.
                        SharedPreferencesManager.write("traffic", false);
                        SharedPreferencesManager.write("hasEvenOdd", false);
                        SharedPreferencesManager.write("isGold", false);
                        SharedPreferencesManager.write("isNormal", false);
                        SharedPreferencesManager.write("isRed", false);

                        endWorkDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body or a missing key lands here: the buttons are restored, a
                    // server error toast is shown and the dialog stays open.
                    endWorkDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
                    Toast.makeText(getActivity(), getString(R.string.server_error_responding), Toast.LENGTH_SHORT).show();
                }
                // Runs after success, a non-ok status and parse errors alike, so the screen always
                // matches the stored status.
                driverCodeTxt.setText(Driver.DriverInfo.driver_code);
                setDriverStatus();
            }
        }
    }

    @Override
    public void getNullHttpResponse(String action) {
        if(isAdded()) {
            // Only the end-work request has a dialog to restore; a failed login just shows the
            // toast.
            if (!action.equals("login"))
                endWorkDialog.showProgressbar(View.VISIBLE, View.INVISIBLE);
            Toast.makeText(getActivity(), getString(R.string.check_internet_access), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reapplies every translatable label after a language change without inflating the view again.
     * The work label is chosen from the stored status, as in setDriverStatus.
     */
    public void changedLang() {
        if(isAdded()) {
            driverStatus = SharedPreferencesManager.read("driverStatus", "0");
            if (driverStatus.equals("0")) {
                workStatusTxt.setText(getString(R.string.start_work));
            } else {
                workStatusTxt.setText(getString(R.string.end_work));
            }
            driverCodeTitleTxt.setText(getActivity().getString(R.string.driver_code_str));
            // The plain credit text is immediately replaced by the formatted one, which also uses
            // the new language's currency word.
            driverCreditTxt.setText(Driver.DriverInfo.credit + " " + getActivity().getString(R.string.toman_str));
            setDriverCredit(Driver.DriverInfo.credit, driverCreditTxt);
            settingTxt.setText(getActivity().getString(R.string.request_setting));
            receiveTxt.setText(getActivity().getString(R.string.request_new_trip_dest));
            reserveListTxt.setText(getActivity().getString(R.string.list_reserveha_str));
            mapTxt.setText(getActivity().getString(R.string.map_str));

            tripCountTxt.setText(getActivity().getString(R.string.trip_count_str));
            kilometerTxt.setText(getActivity().getString(R.string.kilometer_str));

            scoreTxt.setText(getActivity().getString(R.string.rate_str));
        }
    }

    void showExtraLinkPopup() {
        // Both values come from preferences, and an absent key reads as an empty string.
        String extra_info_link=SharedPreferencesManager.read("extra_info_link","");
        String extra_info=SharedPreferencesManager.read("extra_info","");
        // The banner is only set up when extra_info is non-blank and contains "http". Otherwise
        // bannerView keeps its visibility from the layout.
        if(!extra_info.trim().equals("")) {
            if(extra_info.contains("http")) {
                bannerImg.setImageUrl(extra_info, mImageLoader);
                bannerView.setVisibility(View.VISIBLE);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    // The banner is still clickable when extra_info_link is blank, but the click
                    // then does nothing.
                    if(!extra_info_link.trim().equals("")) {
                        final Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        // WebViewActivity receives the link under the "url" extra.
                        intent.putExtra("url", extra_info_link);
                        startActivity(intent);
                    }
                    }
                });
            }

        }
    }

    /**
     * Builds and shows one spotlight on v and keeps it in spotLight. Choosing a target in
     * onUserClicked chains the next intro: "startWorkCardView" leads to requestNewFavoriteTrip,
     * which then leads to openReserveList. usageId is the string the listener receives and
     * compares. An IllegalStateException from the builder is only logged, and the chain stops
     * there.
     */
    private void showIntro(View v,String usageId,String header,String subHeader) {
        try {
            spotLight=new SpotlightView.Builder(getActivity())
                    .introAnimationDuration(400)
                    .enableRevealAnimation(false)
                    .performClick(true)
                    .fadeinTextDuration(200)
                    .setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansMobile(FaNum).ttf"))
                    .headingTvColor(Color.parseColor("#FFFFFF"))
                    .headingTvSize(16)
                    .headingTvText(header)
                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(14)
                    .subHeadingTvText(subHeader)
                    .maskColor(Color.parseColor("#dc000000"))
                    .target(v)
                    .lineAnimDuration(200)
                    .lineAndArcColor(Color.parseColor("#0fbbcf"))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .enableDismissAfterShown(false)
                    .usageId(usageId) //UNIQUE ID
                    .setListener(new SpotlightListener() {
                        @Override
                        public void onUserClicked(String s) {
                            // requestNewFavoriteTrip's intro has only a sub-heading; its heading
                            // is an empty string.
                            if (s.equals("startWorkCardView")) {
                                showIntro(requestNewFavoriteTrip, "requestNewFavoriteTrip", "", getString(R.string.pin_favorit_trip_intro_str));
                            }
                            else if (s.equals("requestNewFavoriteTrip")) {
                                showIntro(openReserveList, "openReserveList","", getString(R.string.pin_reserve_intro_header_str));
                            }
                        }
                    })
                    .show();
        }
        catch (IllegalStateException e) {
            Log.e("IllegalStateException",e.toString());
        }
    }

    /**
     * Formats the absolute value with grouping separators from the default locale and adds a
     * trailing minus for negatives. For example, -12500 becomes "12,500- " followed by the
     * currency word, and 3000 becomes "3,000 " followed by the currency word.
     */
    private void setDriverCredit(int credit,TextView target) {
        String str=String.valueOf(Math.abs(credit));
        String creditText="";
        try {
            long value=Long.parseLong(str);
            // formatting
            String dollarFormat = String.format("%,d", value);
            if(credit<0) {
                // The minus sign goes after the digits, unlike Java's default leading sign.
                creditText = dollarFormat+"- " + getActivity().getString(R.string.toman_str);
            }
            else {
                creditText = dollarFormat+" " + getActivity().getString(R.string.toman_str);
            }
            target.setText(creditText);
        }
        catch (NumberFormatException e) {

        }
    }
}
