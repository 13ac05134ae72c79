/*
 * Hosts the driver's main screen: a right-side drawer menu with a profile header, and a bottom bar
 * that switches between a home, an income and a messages fragment, all inside one container.
 * onCreate wires the views, asks for overlay and location permissions, starts the push service and
 * sends the driver on to a pending request or an active trip. Drawer header data comes from
 * SharedPreferencesManager and the static Driver info. onResume logs in again through HttpHandler
 * when driver data is missing, and getHttpResponse refreshes the header and home fragment when the
 * reply arrives. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * relabels the UI when the language changes.
 */
package com.obnolix.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.RoundedCornerNetworkImageView;
import com.obnolix.driver.DataUtils.Utils;
import com.obnolix.driver.adapter.MenuAdapter;
import com.obnolix.driver.custom.CustomInformationDialog;
import com.obnolix.driver.custom.YesNoDialog;
import com.obnolix.driver.fragment.DriverMessagesFragment;
import com.obnolix.driver.fragment.Form1Fragment;
import com.obnolix.driver.fragment.IncomeFragment;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends AppCompatActivity implements Form1Fragment.Form1FragmentInterface,
        IncomeFragment.IncomeInterface, HttpHandler.HttpResponseInterface {

    /**
     * Request code for the overlay settings screen; onActivityResult matches on it to decide
     * whether to ask again.
     */
    static public int OVERLAY_PERMISSION_REQ_CODE_CHATHEAD = 1234;

    DrawerLayout drawer;
    ListView menuList;
    MenuAdapter menuAdapter;
    View headerView;
    HttpHandler httpHandler;
    /**
     * currentFragment is whichever tab fragment is visible, so the next tab switch knows what to
     * hide.
     */
    Fragment form1Fragment, incomeFragment, driverMessagesFragment, currentFragment;
    FragmentManager manager;
    FragmentTransaction ft;

    RoundedCornerNetworkImageView avatar;
    TextView driverNameTxt, driverCreditTxt, activeTxt;
    ImageView activeImg;
    BottomNavigationView bottomNavigationView;
    ChangeLangBroadcastReceiver changeLangBroadcastReceiver;
    private IntentFilter changeLangFilter;

    /**
     * Back presses counted within a three second window; onBackPressed resets it through a timer.
     */
    int count = 0;
    /**
     * Guards onDestroy so the language receiver is unregistered only if register() ran.
     */
    boolean registered = false;

    ImageLoader mImageLoader;
    RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ObnolixApplication) getApplication()).changeLanguage(this);
        setContentView(R.layout.home_nav_menu);

        // The overlay prompt is shown only when there is no active trip (id 0), the driver has not
        // answered "No" before, the API level is below 26 and overlays are not yet allowed.
        if(Driver.TTransitInfo.id == 0
                && ! SharedPreferencesManager.read("hasAsked",false)
                && Build.VERSION.SDK_INT < 26 && ! Utils.canDrawOverlays(this) ) {
            needPermissionDialog(OVERLAY_PERMISSION_REQ_CODE_CHATHEAD);
        }

        overridePendingTransition(R.anim.animation_leave, R.anim.animation_enter);
        httpHandler = new HttpHandler(this, this);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ListView) findViewById(R.id.menu_list);

        // Inflated without a parent because ListView attaches it as a header row below.
        headerView = getLayoutInflater().inflate(R.layout.nav_menu_header, null);

        avatar = (RoundedCornerNetworkImageView) headerView.findViewById(R.id.avatar);
        driverNameTxt = (TextView) headerView.findViewById(R.id.driverNameTxt);
        driverCreditTxt = (TextView) headerView.findViewById(R.id.driverCreditTxt);
        activeTxt = (TextView) headerView.findViewById(R.id.activeTxt);
        activeImg = (ImageView) headerView.findViewById(R.id.activeImg);
        mRequestQueue = Volley.newRequestQueue(this);
        // The cache is an LruCache with the default size of one per entry, so it keeps at most 10
        // bitmaps keyed by URL.
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<String, Bitmap>(10);
                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }
                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });
        menuAdapter = new MenuAdapter(this);

        // The header is added before setAdapter, which older ListView versions require. It takes
        // list position 0, so the first adapter item is position 1 in the click handler below.
        menuList.addHeaderView(headerView);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent;
                // Position 0 is the header view, so tapping the profile header opens
                // ProfileActivity. Profile and finance are started for a result with codes 6000
                // and 5000, which onActivityResult does not handle here.
                switch (position) {
                    case 0:
                        startActivityForResult(new Intent(HomeActivity.this, ProfileActivity.class), 6000);
                        break;
                    case 1:
                        startActivityForResult(new Intent(HomeActivity.this, FinanceActivity.class), 5000);
                        break;
                    case 2:
                        startActivity(new Intent(HomeActivity.this, ReservesListActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(HomeActivity.this, TravelListActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(HomeActivity.this, EstehlakActivity.class));
                        break;
                    case 5:
                        startActivity(new Intent(HomeActivity.this, InvitePeopleActivity.class));
                        break;
                    case 6:
                        startActivity(new Intent(HomeActivity.this, MessagesListActivity.class));
                        break;
                    case 7:
                        startActivity(new Intent(HomeActivity.this, RewardsActivity.class));
                        break;
                    case 8:
                        intent = new Intent(HomeActivity.this, WebViewActivity.class);
                        intent.putExtra("url", "https://portal.example/driver.html");
                        startActivity(intent);
                        break;
                    case 9:
                        intent = new Intent(HomeActivity.this, WebViewActivity.class);
                        intent.putExtra("url", ConstantsURL.dingSupportURL+ Driver.DriverInfo.driverId);
                        startActivity(intent);
                        break;
                    case 10:
                        startActivity(new Intent(HomeActivity.this, SettingActivity.class));
                        break;
                    case 11:
                        // Logging out is confirmed first; cancel just leaves the dialog to its own
                        // handling.
                        final YesNoDialog yesNoDialog = new YesNoDialog(HomeActivity.this, getString(R.string.ask_exit_account));
                        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
                            @Override
                            public void okClicked() {
                                exitAccount();
                                yesNoDialog.dismiss();
                            }

                            @Override
                            public void cancelClicked() {

                            }
                        });
                        yesNoDialog.show();
                        break;
                }
            }
        });
        updateMenuInfo();
        // Before API 23 location access is granted at install, so the service starts at once.
        // Otherwise it starts from onRequestPermissionsResult once the driver grants it.
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        } else {
            ((ObnolixApplication) getApplication()).startLocationService();
        }

        // The manager must be set before intializingFragment1, which starts a transaction on it.
        manager = getSupportFragmentManager();
        intializingFragment1();

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_home:
                        intializingFragment1();
                        break;
                    case R.id.action_income:
                        intializingFragment2();
                        break;
                    case R.id.action_messages:
                        intializingFragment3();
                        break;
                }
                return true;
            }
        });

        // Called on every onCreate, so the service gets a start or stop action each time this
        // screen is built.
        startRabbitService();

        Bundle extras = getIntent().getExtras();
        // A request that came in with the launching intent is forwarded unchanged to
        // NewRequestActivity.
        if (extras != null && extras.containsKey("newTransitObjectInfo")) {
            String data = extras.getString("newTransitObjectInfo");
            Intent intent2 = new Intent(this, NewRequestActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.putExtra("newTransitObjectInfo", data);
            startActivity(intent2);
        }

        // A positive trip id means a trip is in progress, so InTransitActivity is opened on top of
        // this screen.
        if (Driver.TTransitInfo.id > 0) {
            Intent intent = new Intent(HomeActivity.this, InTransitActivity.class);
            startActivity(intent);
        }
        register();
        ObnolixApplication obnolixApplication = (ObnolixApplication) getApplication();
        try {
            obnolixApplication.changeView(this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showExtraLinkPopup();
    }

    public void startRabbitService() {
        // Chooses the push channel. A missing, empty, blank or literal "null" TOKEN forces "mqtt".
        // For example, TOKEN "  " trims to "" and sends STARTFOREGROUND_ACTION even if push_item
        // is something else.
        String pushItem = SharedPreferencesManager.read("push_item", "");
        if (SharedPreferencesManager.read("TOKEN", "").equals("null") || SharedPreferencesManager.read("TOKEN", null) == null ||
                SharedPreferencesManager.read("TOKEN", "").trim().equals("")) {
            pushItem = "mqtt";
        }
        Intent intent = new Intent(this, RObnolixService.class);
        if (pushItem.equals("mqtt")) {
            intent.setAction(ConstantsURL.STARTFOREGROUND_ACTION);
        } else {
            intent.setAction(ConstantsURL.STOPFOREGROUND_ACTION);
        }
        startService(intent);
    }

    /**
     * Shows the home fragment, creating and adding it on first use and otherwise just un-hiding
     * it. Fragments are hidden, not replaced, so their views and state survive tab switches.
     */
    private void intializingFragment1() {
        ft = manager.beginTransaction();
        if (currentFragment != null) ft.hide(currentFragment);
        if (form1Fragment != null) {
            ft.show(form1Fragment);
        } else {
            form1Fragment = new Form1Fragment();
            ft.add(R.id.container, form1Fragment, "form1Fragment");
        }
        try {
            // commitAllowingStateLoss lets the switch run even after state has been saved, and any
            // IllegalStateException is swallowed. currentFragment is updated either way.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
        currentFragment = form1Fragment;
    }

    /**
     * Unlike the other two tabs, this always builds and adds a new IncomeFragment, so
     * incomeFragment points at the newest instance.
     */
    private void intializingFragment2() {
        ft = manager.beginTransaction();
        if (currentFragment != null) ft.hide(currentFragment);
        incomeFragment = new IncomeFragment();
        ft.add(R.id.container, incomeFragment, "incomeFragment");
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
        currentFragment = incomeFragment;
    }

    /**
     * Same show-or-create pattern as the home tab, for the messages fragment.
     */
    private void intializingFragment3() {
        ft = manager.beginTransaction();
        if (currentFragment != null) ft.hide(currentFragment);
        if (driverMessagesFragment != null) {
            ft.show(driverMessagesFragment);
        } else {
            driverMessagesFragment = new DriverMessagesFragment();
            ft.add(R.id.container, driverMessagesFragment, "DriverMessagesFragment");
        }
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {

        }
        currentFragment = driverMessagesFragment;
    }

    /**
     * Shows a notice stored in preferences only when it is non-blank and does not contain "http".
     * Pressing OK opens extra_info_link in WebViewActivity when that link is non-blank.
     */
    void showExtraLinkPopup() {
        final String extra_info_link = SharedPreferencesManager.read("extra_info_link", "");
        String extra_info = SharedPreferencesManager.read("extra_info", "");
        if (!extra_info.trim().equals("") && !extra_info.contains("http")) {
            CustomInformationDialog informationDialog = new CustomInformationDialog(this, extra_info);
            informationDialog.setCancelable(true);
            informationDialog.show();
            informationDialog.setOnClickListenerOfOkButton(new CustomInformationDialog.OnClickListenerOfOkButton() {
                @Override
                public void okClicked() {
                    if (!extra_info_link.trim().equals("")) {
                        Intent intent2 = new Intent(HomeActivity.this, WebViewActivity.class);
                        intent2.putExtra("url", extra_info_link);
                        startActivity(intent2);
                    }
                }
            });
        }
    }

    /**
     * The default image is set first so a null or empty URL still shows the placeholder avatar.
     * Otherwise the image is fetched through the shared Volley loader and its 10-entry cache.
     */
    void setDriverAvatar(String avatarUrl) {
        avatar.setDefaultImageResId(R.drawable.man_avatar);
        if (avatarUrl != null && !avatarUrl.equals("")) {
            avatar.setImageUrl(avatarUrl, mImageLoader);
        }
    }

    /**
     * Clears the static trip and driver info and the stored account before starting the location
     * service and sending the driver to Login. finish() comes first so this screen is not left in
     * the back stack.
     */
    void exitAccount() {
        Driver.TTransitInfo.resetTTransitInfo();
        Driver.DriverInfo.resetDriverInfo();
        SharedPreferencesManager.exitAccount();
        ((ObnolixApplication) getApplication()).startLocationService();
        finish();
        startActivity(new Intent(HomeActivity.this, Login.class));
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests it with code
     * 99, which onRequestPermissionsResult handles, and returns false. Both rationale branches
     * issue the same request.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // An empty grantResults array means the request was interrupted, so nothing
                // starts.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((ObnolixApplication) getApplication()).startLocationService();
                }
                return;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void updateMenuInfo() {
        setDriverAvatar(SharedPreferencesManager.read("AVATAR", null));
        driverNameTxt.setText(SharedPreferencesManager.read("lname", "") + " " +
                SharedPreferencesManager.read("fname", ""));
        // This plain text is immediately overwritten by setDriverCredit with a grouped, signed
        // form.
        driverCreditTxt.setText(Driver.DriverInfo.credit + " " + getString(R.string.toman_str));
        setDriverCredit(Driver.DriverInfo.credit, driverCreditTxt);
        // Only the exact string "0" counts as inactive; any other stored status shows as active.
        if (SharedPreferencesManager.read("driverStatus", "0").equals("0")) {
            activeImg.setImageResource(R.drawable.deactive_img);
            activeTxt.setText(getString(R.string.deactive_str));
        } else {
            activeImg.setImageResource(R.drawable.active_img);
            activeTxt.setText(getString(R.string.active_str));
        }
    }

    @Override
    public void openRightSlideMenu() {
        drawer.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void callToSupport() {
        final YesNoDialog yesNoDialog = new YesNoDialog(HomeActivity.this, getString(R.string.ask_call_to_support));
        yesNoDialog.setOnClickListenerOfButtons(new YesNoDialog.OnClickListenerOfButtons() {
            @Override
            public void okClicked() {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:02155550100"));
                startActivity(intent);
                yesNoDialog.dismiss();
            }

            @Override
            public void cancelClicked() {

            }
        });
        yesNoDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        } else {
            bottomNavigationView.setSelectedItemId(R.id.action_home);

            count++;
            // The first press shows a hint and starts a 3000 ms timer that resets count to 0. A
            // second press before it fires sends the user to the launcher and finishes this
            // activity.
            if (count == 1) {
                Toast.makeText(this, getString(R.string.retry_exit_app), Toast.LENGTH_SHORT).show();
                CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        count = 0;
                    }
                };
                countDownTimer.start();
            } else if (count == 2) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the status display on the home fragment each time the screen returns.
        if (form1Fragment != null)
            ((Form1Fragment) form1Fragment).setDriverStatus();

        // A null total_distance is taken to mean driver data has not been loaded, so the stored
        // credentials are used to log in again. The reply comes back through getHttpResponse or
        // getNullHttpResponse, which both reverse the progress state set here.
        if (Driver.DriverInfo.total_distance == null) {
            if (form1Fragment != null)
                ((Form1Fragment) form1Fragment).showProgressbar(View.VISIBLE, View.INVISIBLE);
            String USERNAME = SharedPreferencesManager.read("USERNAME", "");
            String PASSWORD = SharedPreferencesManager.read("PASSWORD", "");
            httpHandler.tryToLoginDriver(USERNAME, PASSWORD);
        }
    }

    @Override
    public void getHttpResponse(String tag, String response) {
        // Only the "login" reply is handled. It hides the progress indicator, then refreshes the
        // drawer header and the home fragment's driver details.
        if (tag.equals("login")) {
            if (form1Fragment != null)
                ((Form1Fragment) form1Fragment).showProgressbar(View.INVISIBLE, View.VISIBLE);
            updateMenuInfo();
            if (form1Fragment != null)
                ((Form1Fragment) form1Fragment).updateDriverInfo();
        }
    }

    @Override
    public void getNullHttpResponse(String tag) {
        if (form1Fragment != null)
            ((Form1Fragment) form1Fragment).showProgressbar(View.INVISIBLE, View.VISIBLE);
    }

    /**
     * Inner class so it can reach the adapter, bottom bar and fragments. The three bottom items
     * are relabeled by index 0 to 2, in the menu's order. Only the home and income fragments are
     * told, and only if they have been created.
     */
    public class ChangeLangBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            menuAdapter.changedLang();

            bottomNavigationView.getMenu().getItem(0).setTitle(getString(R.string.home));
            bottomNavigationView.getMenu().getItem(1).setTitle(getString(R.string.income));
            bottomNavigationView.getMenu().getItem(2).setTitle(getString(R.string.payamha));

            if (form1Fragment != null)
                ((Form1Fragment) form1Fragment).changedLang();

            if (incomeFragment != null)
                ((IncomeFragment) incomeFragment).changedLang();
        }
    }


    /**
     * Listens for the "change_lang" action for as long as this activity exists, and sets the flag
     * so onDestroy unregisters exactly once.
     */
    void register() {
        registered = true;
        changeLangFilter = new IntentFilter();
        changeLangBroadcastReceiver = new ChangeLangBroadcastReceiver();
        changeLangFilter.addAction("change_lang");
        registerReceiver(changeLangBroadcastReceiver, changeLangFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("isInNewRequestActivity", "home onDestroy");
        if (registered) {
            unregisterReceiver(changeLangBroadcastReceiver);
            registered = false;
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. "Yes" opens the overlay settings screen.
     * "No" stores hasAsked so onCreate stops asking.
     */
    private void needPermissionDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.accessfast));
        builder.setPositiveButton(getString(R.string.yes_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(requestCode);
            }
        });
        builder.setNegativeButton(getString(R.string.no_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferencesManager.write("hasAsked",true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void requestPermission(int requestCode) {
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(myIntent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the overlay settings without the permission shows the prompt again, so it
        // repeats until the driver grants it or answers "No".
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE_CHATHEAD) {
            if (! Utils.canDrawOverlays(this)) {               //Permission Denied by the user
                needPermissionDialog(requestCode);
            }
        }
    }

    /**
     * Formats the absolute value with the default locale's thousands grouping and puts the sign
     * after the number. For example, -12500 becomes "12,500- " plus the currency string, and 3000
     * becomes "3,000 " plus it. A parse failure leaves the earlier text unchanged.
     */
    private void setDriverCredit(int credit_des, TextView credit) {
        String credit_tmp = String.valueOf(Math.abs(credit_des));
        try {
            String creditNumber = String.format("%,d", Long.parseLong(credit_tmp));
            if (credit_des < 0) {
                credit.setText(creditNumber + "- " + getString(R.string.toman_str));
            } else {
                credit.setText(creditNumber + " " + getString(R.string.toman_str));
            }
        } catch (NumberFormatException e) {

        }
    }
}
