/*
 * Runs the driver's home screen: it shows the profile and daily stats, opens the other screens
 * from buttons and a right-side drawer, and switches the driver between working and not working.
 * Each resume posts a login request on a worker thread, copies the reply into the static
 * ProductProperty.Driver fields and the "userPref" preferences, and sends what 4 to the
 * main-thread handler, which redraws the stats and the start button. Starting work goes through a
 * settings dialog built by showPopup, then startWork posts a "setstatus" request and updates the
 * button, an ongoing notification and SendRequestService. The string driverStatus ("0" or "1") is
 * shared by the worker threads and the UI, and it chooses every branch between the two states.
 * Three broadcast receivers handle connectivity, language change and incoming ride requests; the
 * request receiver is registered in onResume and unregisters itself once it opens a request
 * screen.
 */
package com.zalbeza.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.obnolix.driver.R;
import com.obnolix.driver.DataUtils.ChangeDate;
import com.obnolix.driver.DataUtils.RoundedCornerNetworkImageView;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Home extends AppCompatActivity {


    Button reserve, finance, map, start, setting, startBtn;
    TextView nameTxtView, todayTxt, driverCodeTxt, driverCreaditTxt, totalTransitTxt, totalDistanceTxt, avgRateTxt;
    CoordinatorLayout menu;
    LinearLayout menu_depreciation, menu_exit, menu_firends, menu_finance, menu_message, menu_off, menu_reservation,
            menu_setting, menu_travels, header_navigation_button;
    DrawerLayout drawer;
    ImageView car_woman_small, car_woman_big, car_normal_small, car_normal_big, car_gold_small, car_gold_big;
    RoundedCornerNetworkImageView avatar;
    CheckBox checkBox_normal, checkBox_woman, checkBox_gold;
    CoordinatorLayout parentLayout;
    /**
     * Created again on each showPopup call; the success path of startWork and case 0 of the
     * handler dismiss it, so it must already exist whenever driverStatus becomes "1" through the
     * dialog.
     */
    Dialog dialog_setting;
    SharedPreferences userPref;
    /**
     * driverStatus is "0" for not working and "1" for working. Worker threads write it and UI code
     * reads it. toastMessage is filled on the worker thread before the runnable that shows it is
     * posted.
     */
    String driverStatus, toastMessage;
    HttpHandler httpHandler;

    /**
     * Lives inside the settings dialog, so it stays null until the first showPopup; every use
     * checks for null first.
     */
    ProgressBar startWorkProgressBar;


    LanguageReceiver languageReceiver;
    IntentFilter filter;

    Snackbar internetSnackbar;
    private NoInternetBroadcastReceiver noInternetBroadcastReceiver;
    private IntentFilter noInternetFilter;

    /**
     * Set by register() and read in onDestroy, so the two receivers are unregistered only when
     * they were actually registered.
     */
    boolean registered = false;
    /**
     * Guards unregisterOpenRequest, because both onDestroy and the request receiver itself may
     * call it, and unregistering a receiver twice throws IllegalArgumentException.
     */
    boolean openRequestRegistered = false;


    Intent intent;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Created in onCreate on the main thread, so its callback runs on the UI thread even though
     * doLogin and startWork send to it from worker threads.
     */
    private Handler handler;
    int count;

    OpenRequestBroadcastReceiver openRequestBroadcastReceiver;
    private IntentFilter openRequestFilter;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        parentLayout = (CoordinatorLayout) findViewById(R.id.content);

        // Built once and reused; NoInternetBroadcastReceiver only calls show or dismiss on this
        // instance.
        internetSnackbar = Snackbar.make(parentLayout, getString(R.string.check_internet), Snackbar.LENGTH_LONG);

        noInternetBroadcastReceiver = new NoInternetBroadcastReceiver();


        noInternetFilter = new IntentFilter();
        openRequestFilter = new IntentFilter();
        openRequestBroadcastReceiver = new OpenRequestBroadcastReceiver();


        languageReceiver = new LanguageReceiver();
        filter = new IntentFilter();


        // One Volley queue per activity instance; the ImageLoader below uses it to fetch the
        // avatar.
        mRequestQueue = Volley.newRequestQueue(this);

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts entries here because sizeOf is not overridden, so it holds
                    // at most 10 bitmaps; loading an eleventh distinct URL evicts the least
                    // recently used one.
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<String, Bitmap>(10);

                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });


        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        // Starts from the stored status, with "0" when nothing is stored; onResume and doLogin
        // overwrite it later.
        driverStatus = userPref.getString("driverStatus", "0");

        httpHandler = new HttpHandler();

        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);


        // From Android M on, location permission is granted at runtime; when it is missing,
        // starting the service waits for onRequestPermissionsResult with code 99.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();
        } else {
            // A running instance is stopped and then started again, so the service always restarts
            // from onStartCommand with the current state.
            if (isMyServiceRunning(com.obnolix.driver.LObnolixService.class)) {
                stopService(new Intent(this, com.obnolix.driver.LObnolixService.class));
                startService(new Intent(this, com.obnolix.driver.LObnolixService.class));
            } else {
                startService(new Intent(this, com.obnolix.driver.LObnolixService.class));
            }
        }

        reserve = (Button) findViewById(R.id.home_button_reserve);
        reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.ReservesListActivity.class));
            }
        });
        finance = (Button) findViewById(R.id.home_button_finance);
        finance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.FinanceActivity.class));
            }
        });
        map = (Button) findViewById(R.id.home_button_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.MapActivity.class));
            }
        });
        menu = (CoordinatorLayout) findViewById(R.id.home_menu);
        drawer = (DrawerLayout) findViewById(R.id.drawer_home);
        // Opens the drawer from the right edge; onBackPressed checks and closes the same edge.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.RIGHT);
            }
        });


        header_navigation_button = (LinearLayout) findViewById(R.id.header_navigation_button);
        menu_finance = (LinearLayout) findViewById(R.id.menu_finance);
        menu_reservation = (LinearLayout) findViewById(R.id.menu_reservaion);
        menu_travels = (LinearLayout) findViewById(R.id.menu_travels);
        menu_depreciation = (LinearLayout) findViewById(R.id.menu_depreciation);
        menu_firends = (LinearLayout) findViewById(R.id.menu_firends);
        menu_message = (LinearLayout) findViewById(R.id.menu_message);
        menu_off = (LinearLayout) findViewById(R.id.menu_off);
        menu_setting = (LinearLayout) findViewById(R.id.menu_setting);
        menu_exit = (LinearLayout) findViewById(R.id.menu_exit);
        avatar = (RoundedCornerNetworkImageView) findViewById(R.id.avatar);
        TextView extra_txt = (TextView) findViewById(R.id.extra_txt);
        CoordinatorLayout banner = (CoordinatorLayout) findViewById(R.id.banner);

        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        // Written by doLogin. The banner appears only when a link is stored, and openExtraLink
        // opens that same preference.
        String extra_info = userPref.getString("extra_info", "");
        final String link = userPref.getString("extra_info_link", "");

        extra_txt.setText(extra_info);
        if (link.equals(""))
            banner.setVisibility(View.GONE);
        else
            banner.setVisibility(View.VISIBLE);

        nameTxtView = (TextView) findViewById(R.id.nameTxtView);
        todayTxt = (TextView) findViewById(R.id.todayTxt);

        String name = userPref.getString("NAME", "");
        nameTxtView.setText(name);
        String avatarUrl = userPref.getString("AVATAR", "");
        // An empty URL leaves the image view unchanged instead of asking the loader for "".
        if (!avatarUrl.equals(""))
            avatar.setImageUrl(avatarUrl, mImageLoader);
        // The stored value must have three dash-separated integer parts, taken in order as year,
        // month and day; anything else makes the array index or Integer.valueOf throw here.
        String date = userPref.getString("today", "");
        String[] gregorian_date = date.split("-");
        ChangeDate changeDate = new ChangeDate();
        changeDate.GregorianToPersian(Integer.valueOf(gregorian_date[0]),
                Integer.valueOf(gregorian_date[1]), Integer.valueOf(gregorian_date[2]));
        String persian_date = changeDate.toString();
        todayTxt.setText(persian_date);


        header_navigation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Specifications.class));
            }
        });
        menu_finance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.FinanceActivity.class));
            }
        });
        menu_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.ReservesListActivity.class));
            }
        });
        menu_travels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Travels.class));
            }
        });
        menu_depreciation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Depreciation.class));
            }
        });
        menu_firends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Firends.class));
            }
        });
        menu_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.MessagesListActivity.class));
            }
        });
        menu_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.RewardsActivity.class));
            }
        });
        menu_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, com.obnolix.driver.SettingActivity.class));


            }
        });
        menu_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog cannot be cancelled, so the user has to pick yes or no.
                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setCancelable(false);
                builder.setTitle("");
                builder.setMessage(getString(R.string.exit_account));
                builder.setPositiveButton(getString(R.string.yes_str), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Account data is cleared before finish and before Login starts, so the
                        // next screen sees an empty session.
                        ExitAccount();
                        finish();
                        startActivity(new Intent(Home.this, com.obnolix.driver.Login.class));
                    }
                });
                builder.setNegativeButton(getString(R.string.no_str), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        driverCodeTxt = (TextView) findViewById(R.id.driverCodeTxt);
        driverCreaditTxt = (TextView) findViewById(R.id.driverCreaditTxt);
        totalTransitTxt = (TextView) findViewById(R.id.totalTransitTxt);
        totalDistanceTxt = (TextView) findViewById(R.id.totalDistanceTxt);
        avgRateTxt = (TextView) findViewById(R.id.avgRateTxt);
        startBtn = (Button) findViewById(R.id.home_button_start);


        // Receives result codes from the worker threads: 4 means the profile loaded, 0 mirrors the
        // status update, -1 means a bad or error response, and -2 means no response at all.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Every result ends any pending request, so the dialog's spinner is hidden
                // whatever the code.
                if (startWorkProgressBar != null)
                    startWorkProgressBar.setVisibility(View.GONE);

                switch (msg.what) {


                    // doLogin has already set driverStatus before sending 4, so the button, the
                    // ongoing notification and the SendRequestService state here follow the
                    // server's status.
                    case 4://get profile
                        driverCodeTxt.setText(ProductProperty.Driver.driver_code);
                        driverCreaditTxt.setText(ProductProperty.Driver.credit);
                        totalTransitTxt.setText(ProductProperty.Driver.total_transit + "");
                        totalDistanceTxt.setText(ProductProperty.Driver.total_distance + "");
                        avgRateTxt.setText(ProductProperty.Driver.avg_rate);

                        // "0" means not working: the work notification (id 1000) is removed and
                        // the service is stopped; any other value is treated as working.
                        if (driverStatus.equals("0")) {
                            cancelNotification(Home.this, 1000);
                            startBtn.setText(getString(R.string.startWork));
                            setTimer(false);
                        } else {
                            createNonRemovableNotification();
                            startBtn.setText(getString(R.string.endWork));
                            setTimer(true);
                            checkGps();
                        }

                        //update ui
                        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
                        String name = userPref.getString("NAME", "");
                        nameTxtView.setText(name);
                        String avatarUrl = userPref.getString("AVATAR", "");
                        if (!avatarUrl.equals(""))
                            avatar.setImageUrl(avatarUrl, mImageLoader);
                        break;


                    // Same UI changes as the success runnable in startWork: the dialog is
                    // dismissed and the server message shown only when switching to working.
                    case 0: // update driver code

                        driverCodeTxt.setText(ProductProperty.Driver.driver_code);
                        if (driverStatus.equals("1")) {
                            createNonRemovableNotification();
                            startBtn.setText(getString(R.string.endWork));
                            setTimer(true);
                            checkGps();
                            Toast.makeText(Home.this, toastMessage, Toast.LENGTH_SHORT).show();
                            dialog_setting.dismiss();
                        } else {
                            cancelNotification(Home.this, 1000);
                            startBtn.setText(getString(R.string.startWork));
                            setTimer(false);
                        }
                        break;

                    case -1: // unsuccessful (response error)
                        Toast.makeText(Home.this,
                                getString(R.string.error_str),
                                Toast.LENGTH_LONG).show();
                        break;

                    case -2: // unsuccessful (connection error)

                        Toast.makeText(Home.this,
                                getString(R.string.check_internet),
                                Toast.LENGTH_LONG).show();
                        break;

                }
                return true;
            }

        });


        String tel = userPref.getString("USERNAME", null);
        String password = userPref.getString("PASSWORD", null);
        String token = userPref.getString("TOKEN", null);


        // Registered once per activity instance; onDestroy undoes this.
        register();
    }

    /**
     * Listens for "Check_Internet" and "CHANGE_LANG"; the flag is set first so onDestroy knows
     * both need unregistering.
     */
    public void register() {
        registered = true;
        noInternetFilter.addAction("Check_Internet");
        registerReceiver(noInternetBroadcastReceiver, noInternetFilter);

        filter.addAction("CHANGE_LANG");
        registerReceiver(languageReceiver, filter);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The request receiver has its own flag because it is registered and unregistered on a
        // different cycle (onResume and self-unregister).
        if (registered) {
            unregisterReceiver(noInternetBroadcastReceiver);
            unregisterReceiver(languageReceiver);
            registered = false;
        }
        unregisterOpenRequest();
    }

    void registerOpenRequest() {
        // The flag is set before registering so that a broadcast arriving right away can
        // unregister cleanly through unregisterOpenRequest.
        openRequestRegistered = true;
        openRequestFilter.addAction("OpenRequestActivity");
        // Not exported from API 33, where the flag exists: only this app's own broadcast opens the
        // request screen.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(openRequestBroadcastReceiver, openRequestFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(openRequestBroadcastReceiver, openRequestFilter);
    }

    /**
     * Safe to call repeatedly; only the first call after registerOpenRequest unregisters.
     */
    void unregisterOpenRequest() {
        if (openRequestRegistered) {
            unregisterReceiver(openRequestBroadcastReceiver);
            openRequestRegistered = false;
        }
    }

    void checkGps() {
    }


    /**
     * Compares fully qualified class names against every running service the system reports;
     * Integer.MAX_VALUE asks for no limit on the list size.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The popup opens only while driverStatus is not "0".
     */
    public void settingClicked(View view) {
        if (!driverStatus.equals("0"))
            showPopup();
    }

    /**
     * Builds the start-work dialog from the saved preferences and the server's service_status;
     * verify sends the choices to startWork, which dismisses the dialog on success.
     */
    void showPopup() {
        dialog_setting = new Dialog(this);
        dialog_setting.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_setting.setContentView(R.layout.setting_dialog);

        // The dialog is shown before its views are looked up; Dialog.findViewById needs the
        // content view set, which setContentView above has already done.
        dialog_setting.show();


        checkBox_normal = (CheckBox) dialog_setting.findViewById(R.id.checkbox_normal);
        checkBox_gold = (CheckBox) dialog_setting.findViewById(R.id.checkbox_gold);
        checkBox_woman = (CheckBox) dialog_setting.findViewById(R.id.checkbox_woman);
        car_gold_big = (ImageView) dialog_setting.findViewById(R.id.car_gold_big);
        car_gold_small = (ImageView) dialog_setting.findViewById(R.id.car_gold_small);
        car_woman_big = (ImageView) dialog_setting.findViewById(R.id.car_woman_big);
        car_woman_small = (ImageView) dialog_setting.findViewById(R.id.car_woman_small);
        car_normal_big = (ImageView) dialog_setting.findViewById(R.id.car_normal_big);
        car_normal_small = (ImageView) dialog_setting.findViewById(R.id.car_normal_small);
        startWorkProgressBar = (ProgressBar) dialog_setting.findViewById(R.id.loginProgressBar);

        // All large car images start hidden; the checkbox listeners below swap the large and small
        // image of each type on every change.
        car_gold_big.setVisibility(View.INVISIBLE);
        car_woman_big.setVisibility(View.INVISIBLE);
        car_normal_big.setVisibility(View.INVISIBLE);

        final SwitchCompat trafficSwitch = (SwitchCompat) dialog_setting.findViewById(R.id.trafficSwitch);
        final SwitchCompat location = (SwitchCompat) dialog_setting.findViewById(R.id.location);
        final SwitchCompat autoAccept = (SwitchCompat) dialog_setting.findViewById(R.id.autoAccept);
        final SwitchCompat evenOddSwitch = (SwitchCompat) dialog_setting.findViewById(R.id.evenOddSwitch);

        // A local instance shadows the field for the reads in this dialog.
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);

        boolean AutoAccept = userPref.getBoolean("AutoAccept", false);
        boolean traffic = userPref.getBoolean("traffic", false);
        boolean isGold = userPref.getBoolean("isGold", false);
        boolean isNormal = userPref.getBoolean("isNormal", false);
        boolean isRed = userPref.getBoolean("isRed", false);
        boolean is_taxi = userPref.getBoolean("is_taxi", false);
        boolean hasEvenOdd = userPref.getBoolean("hasEvenOdd", false);

        checkBox_normal.setChecked(isNormal);
        checkBox_woman.setChecked(isRed);
        checkBox_gold.setChecked(isGold);
        evenOddSwitch.setChecked(hasEvenOdd);
        autoAccept.setChecked(AutoAccept);
        // A taxi account always has the traffic switch on and locked; otherwise the saved traffic
        // choice is shown and can be changed.
        trafficSwitch.setChecked(is_taxi ? true : traffic);
        trafficSwitch.setClickable(!is_taxi);

        // The listeners are attached after the saved values are applied, so those initial
        // setChecked calls do not switch any images; only the service_status switch below and user
        // taps do.
        checkBox_normal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    car_normal_big.setVisibility(View.VISIBLE);
                    car_normal_small.setVisibility(View.INVISIBLE);
                }
                if (!isChecked) {
                    car_normal_big.setVisibility(View.INVISIBLE);
                    car_normal_small.setVisibility(View.VISIBLE);
                }
            }
        });
        checkBox_gold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    car_gold_big.setVisibility(View.VISIBLE);
                    car_gold_small.setVisibility(View.INVISIBLE);
                }
                if (!isChecked) {
                    car_gold_big.setVisibility(View.INVISIBLE);
                    car_gold_small.setVisibility(View.VISIBLE);
                }
            }
        });
        checkBox_woman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    car_woman_big.setVisibility(View.VISIBLE);
                    car_woman_small.setVisibility(View.INVISIBLE);
                }
                if (!isChecked) {
                    car_woman_big.setVisibility(View.INVISIBLE);
                    car_woman_small.setVisibility(View.VISIBLE);
                }
            }
        });
        // The server's service_status can force and lock checkboxes, overriding the saved values.
        // For example, 3 checks and locks gold and locks woman, while normal stays free. Values
        // not listed leave everything as saved.
        switch (ProductProperty.Driver.service_status) {
            case 1: //normal
                checkBox_normal.setChecked(true);
                checkBox_normal.setEnabled(false);
                checkBox_woman.setEnabled(false);
                checkBox_gold.setEnabled(false);
                break;
            case 2: //woman
                checkBox_woman.setChecked(true);
                checkBox_woman.setEnabled(false);
                checkBox_gold.setEnabled(false);
                break;
            case 3: //gold
                checkBox_gold.setChecked(true);
                checkBox_gold.setEnabled(false);
                checkBox_woman.setEnabled(false);
                break;
            // Status 5 locks woman on, while gold and normal remain optional.
            case 5: //women and gold and normal
                checkBox_woman.setChecked(true);
                checkBox_gold.setEnabled(true);
                checkBox_woman.setEnabled(false);
                checkBox_normal.setEnabled(true);
                break;
        }

        // When GPS is already on, the switch is locked on. When it is off, the switch can be
        // tapped and the listener below leads the user to the settings.
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location.setChecked(false);
            location.setClickable(true);
        } else {
            location.setChecked(true);
            location.setClickable(false);
        }


        location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The provider is checked again at tap time, because the user may have enabled
                    // GPS since the dialog opened.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                        builder.setCancelable(false);
                        builder.setTitle("");
                        builder.setMessage(getString(R.string.gps_not_found_message));
                        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.cancel();
                                // The settings dialog is closed as well, so it is rebuilt with the
                                // new GPS state on the next open.
                                dialog_setting.dismiss();
                            }
                        });
                        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Declining turns the switch back off, which calls the listener
                                // again with isChecked false and does nothing.
                                location.setChecked(false);
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }
        });

        Button verifyBtn = (Button) dialog_setting.findViewById(R.id.verifyBtn);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // other is sent to the server. It is "1" only for service_status 2, 3 or 5 with an
                // extra type chosen. Examples: status 5 with gold or normal checked gives "1";
                // status 2 or 3 with normal checked gives "1", otherwise "0"; status 1 or any
                // other value always gives "0".
                String other = "0";

                if (ProductProperty.Driver.service_status == 2 || ProductProperty.Driver.service_status == 3 ||
                        ProductProperty.Driver.service_status == 5) {
                    if (ProductProperty.Driver.service_status == 5) {
                        if (checkBox_gold.isChecked())
                            other = "1";
                        else if (checkBox_normal.isChecked())
                            other = "1";
                    } else {
                        if (checkBox_normal.isChecked())
                            other = "1";
                        else
                            other = "0";
                    }
                }


                // These flags are not sent to the server; startWork only saves them to preferences
                // after an "ok" reply.
                boolean isGold = checkBox_gold.isChecked() ? true : false;
                boolean isRed = checkBox_woman.isChecked() ? true : false;
                boolean isNormal = checkBox_normal.isChecked() ? true : false;

                // The GPS warning notification (id 2000) is posted or removed before the request
                // is sent, whatever the server then answers.
                if (!location.isChecked())
                    createNonRemovableGPSNotification();
                else
                    cancelNotification(Home.this, 2000);

                // finishIsClicked is false, so this call asks for status "1" (working).
                startWork(other, trafficSwitch.isChecked() ? "1" : "0", autoAccept.isChecked(), false, isGold, isRed, isNormal,
                        evenOddSwitch.isChecked() ? true : false);
            }
        });
    }

    /**
     * Resets every static driver and trip field in ProductProperty and the stored session
     * preferences, and removes the work notification, so nothing from this account carries over to
     * the next login.
     */
    public void ExitAccount() {

        ProductProperty.Driver.tel = "";
        ProductProperty.Driver.password = "";
        ProductProperty.Driver.fname = "";
        ProductProperty.Driver.lname = "";
        ProductProperty.Driver.avatar = "";
        ProductProperty.Driver.email = "";
        ProductProperty.Driver.bank_card = "";
        ProductProperty.Driver.address = "";
        ProductProperty.Driver.credit = "";
        ProductProperty.Driver.car_mode = "";
        ProductProperty.Driver.car_name = "";
        ProductProperty.Driver.car_model = "";
        ProductProperty.Driver.pelak = "";
        ProductProperty.Driver.bime_sales = "";
        ProductProperty.Driver.bime_badane = "";
        ProductProperty.Driver.gender = "";
        ProductProperty.Driver.driver_status = "";
        ProductProperty.Driver.avg_rate = "";
        ProductProperty.Driver.hash = "";
        ProductProperty.Driver.driver_code = "";
        ProductProperty.Driver.lat = 0;
        ProductProperty.Driver.lng = 0;
        ProductProperty.Driver.total_distance = 0;
        ProductProperty.Driver.traffic_tarh = 0;
        ProductProperty.Driver.id = 0;
        ProductProperty.Driver.vip_is = 0;
        ProductProperty.Driver.total_vote = 0;
        ProductProperty.Driver.total_transit = 0;
        ProductProperty.Driver.car_type = 0;
        ProductProperty.Driver.taxi_service_id = 0;
        ProductProperty.Driver.transit_id = 0;
        ProductProperty.Driver.service_status = 0;
        ProductProperty.TransitInfo.src_coord = "";
        ProductProperty.TransitInfo.dst_coord = "";
        ProductProperty.TransitInfo.dst2_coord = "";
        ProductProperty.TransitInfo.src_title = "";
        ProductProperty.TransitInfo.dst_title = "";
        ProductProperty.TransitInfo.dst2_title = "";
        ProductProperty.Driver.car_mode = "";
        ProductProperty.TransitInfo.distance = "";
        ProductProperty.TransitInfo.duration = "";
        ProductProperty.TransitInfo.passenger_tel = "";
        ProductProperty.TransitInfo.passenger_name = "";
        ProductProperty.TransitInfo.passenger_avg_rate = "";
        ProductProperty.TransitInfo.price = 0;
        ProductProperty.Driver.id = 0;
        ProductProperty.TransitInfo.pause_minutes = 0;
        ProductProperty.TransitInfo.returned = 0;
        ProductProperty.TransitInfo.status = 0;
        ProductProperty.TransitInfo.payment_mode = 0;
        ProductProperty.TransitInfo.activity_by_code = 0;
        ProductProperty.TransitInfo.current_status = 0;
        ProductProperty.TransitInfo.passenger_id = 0;
        ProductProperty.TransitInfo.in_order = 0;


        // Only the work notification (1000) is cancelled here; the GPS notification (2000) is left
        // as it is.
        cancelNotification(Home.this, 1000);
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor tokenEditor = userPref.edit();
        // Putting null removes the key, so later getString calls return their default value.
        tokenEditor.putString("USERNAME", null);
        tokenEditor.putString("PASSWORD", null);
        tokenEditor.putString("NAME", null);
        tokenEditor.putString("today", "");
        tokenEditor.putString("driverStatus", "0");
        tokenEditor.putBoolean("AutoAccept", false);
        tokenEditor.putBoolean("traffic", false);
        tokenEditor.putString("AVATAR", "");
        tokenEditor.putBoolean("isGold", false);
        tokenEditor.putBoolean("isNormal", false);
        tokenEditor.putBoolean("isRed", false);
        tokenEditor.putString("DefaultAlarm", null);
        tokenEditor.putString("SelectedAlarmToneTitle", null);
        tokenEditor.putString("SelectedAlarmToneUrl", null);
        tokenEditor.putBoolean("is_taxi", false);
        tokenEditor.putString("rejected_transitIds", "");
        // commit writes synchronously, so the preferences are cleared before the caller finishes
        // the activity and opens Login.
        tokenEditor.commit();
    }

    /**
     * While working, asks for confirmation and ends work; otherwise opens the start-work dialog.
     */
    public void startWorkClicked(View view) {

        if (driverStatus.equals("1")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
            builder.setCancelable(false);
            builder.setTitle("");
            builder.setMessage(getString(R.string.ask_finish_work));
            builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    cancelNotification(Home.this, 2000);

                    // finishIsClicked true requests status "0". Because startWork saves the flags
                    // it is given, ending work also stores false for gold, red, normal, traffic
                    // and even-odd.
                    startWork("0", "0", false, true, false, false, false, false);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else
            showPopup();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its custom fonts are applied to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Sends a status change on a new thread. On "ok" it updates driverStatus, preferences and the
     * UI through runOnUiThread; an error status or a JSON failure sends -1 and a null response
     * sends -2 to the handler, which also hides the spinner.
     */
    private void startWork(final String other, final String traffic, final boolean autoAccept, final boolean finishIsClicked,
                           final boolean isGold, final boolean isRed, final boolean isNormal, final boolean hasEvenOdd) {

        // The spinner belongs to the settings dialog, so it is null when ending work before the
        // dialog was ever opened.
        if (startWorkProgressBar != null)
            startWorkProgressBar.setVisibility(View.VISIBLE);

        // The network call has to stay off the main thread; Android throws
        // NetworkOnMainThreadException for network access made on it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
                    String userName = userPref.getString("USERNAME", null);
                    String password = userPref.getString("PASSWORD", null);

                    // status is "0" when ending work and "1" when starting; traffic and other come
                    // in as "0"/"1" strings and even_odd is converted from the boolean.
                    RequestBody requestBody =
                            new MultipartBuilder().type(MultipartBuilder.FORM)
                                    .addFormDataPart("tel", userName)
                                    .addFormDataPart("password", password)
                                    .addFormDataPart("action", "setstatus")
                                    .addFormDataPart("status", finishIsClicked ? "0" : "1")
                                    .addFormDataPart("traffic", traffic)
                                    .addFormDataPart("other", other)
                                    .addFormDataPart("even_odd", hasEvenOdd ? "1" : "0")
                                    .build();

                    String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                    if (returnedResp != null) {
                        Log.e("ccccccccc", returnedResp);
                        JSONObject jsonObject = new JSONObject(returnedResp);
                        String status = jsonObject.getString("status");
                        // Any status other than "ok" is treated as a response error (-1).
                        if (status.equals("ok")) {
                            if (!finishIsClicked) {
                                // Setting the status from finishIsClicked, not from the reply,
                                // means the local state is whatever was asked for, once the server
                                // answers "ok".
                                ProductProperty.Driver.driver_status = "1";
                                driverStatus = "1";
                            }
                            if (finishIsClicked) {
                                ProductProperty.Driver.driver_status = "0";
                                driverStatus = "0";
                            }

                            // The stored status and choices are committed before the UI runnable
                            // runs, so onResume and showPopup read the new values.
                            SharedPreferences.Editor tokenEditor = userPref.edit();
                            tokenEditor.putString("driverStatus", driverStatus);
                            tokenEditor.putBoolean("isGold", isGold);
                            tokenEditor.putBoolean("isNormal", isNormal);
                            tokenEditor.putBoolean("isRed", isRed);
                            tokenEditor.putBoolean("traffic", traffic.equals("1") ? true : false);
                            tokenEditor.putBoolean("hasEvenOdd", hasEvenOdd);
                            tokenEditor.commit();

                            // A missing driver_code or msg throws JSONException here, so the UI
                            // update is skipped and the handler shows the error toast.
                            ProductProperty.Driver.driver_code = jsonObject.getString("driver_code");
                            toastMessage = jsonObject.getString("msg");
                            // Views may only be touched on the main thread, so the result is
                            // applied through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    driverCodeTxt.setText(ProductProperty.Driver.driver_code);
                                    if (driverStatus.equals("1")) {
                                        createNonRemovableNotification();
                                        startBtn.setText(getString(R.string.endWork));
                                        setTimer(true);
                                        checkGps();
                                        Toast.makeText(Home.this, toastMessage, Toast.LENGTH_SHORT).show();
                                        dialog_setting.dismiss();
                                    } else {
                                        cancelNotification(Home.this, 1000);
                                        startBtn.setText(getString(R.string.startWork));
                                        setTimer(false);
                                        Toast.makeText(Home.this, toastMessage, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            });
                        } else
                            handler.sendEmptyMessage(-1);
                    } else
                        handler.sendEmptyMessage(-2);


                } catch (JSONException e) {
                    // The stack trace is printed and the failure is reported to the user through
                    // the handler's -1 case.
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
            }
        });
        thread.start();
    }


    @Override
    protected void onResume() {
        // Runs on every return to the screen: it re-arms request handling, refreshes the profile
        // through doLogin and redraws the work state from the stored status right away, without
        // waiting for the network.
        super.onResume();
        // Cleared here so the request receiver may open the request screen again.
        ProductProperty.Driver.isRequestActivityShowing = false;

        // Registered on each resume, because the receiver unregisters itself after opening a
        // request.
        registerOpenRequest();

        // Notifications 2 and 3 are cleared whenever this screen comes back to the front.
        cancelNotification(this, 2);
        cancelNotification(this, 3);

        String userName = userPref.getString("USERNAME", null);
        String password = userPref.getString("PASSWORD", null);
        String token = userPref.getString("TOKEN", "");

        // The stored status drives the UI now; case 4 of the handler redraws it again once doLogin
        // replies.
        driverStatus = userPref.getString("driverStatus", "0");


        // The login refresh runs only when both credentials are stored; ExitAccount removes them.
        if (userName != null && password != null) {
            doLogin(userName, password, token);
        }

        if (driverStatus.equals("0")) {
            cancelNotification(Home.this, 1000);
            startBtn.setText(getString(R.string.startWork));
            setTimer(false);
        } else {
            createNonRemovableNotification();
            startBtn.setText(getString(R.string.endWork));
            setTimer(true);
            checkGps();
        }

    }


    /**
     * Posts the ongoing "working" notification under id 1000, the same id that every cancel for
     * the working state uses, so reposting replaces it instead of stacking.
     */
    void createNonRemovableNotification() {

        Intent intent = new Intent(this, com.obnolix.driver.SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the pending intent fire only once; tapping opens SplashActivity, with
        // CLEAR_TOP removing activities above an existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // setOngoing keeps the user from swiping it away; only cancelNotification with id 1000
        // removes it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notif)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.start_work_notification))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Reposting under the same id updates the existing notification.
        notificationManager.notify(1000, notificationBuilder.build());
    }

    void createNonRemovableGPSNotification() {

        // Tapping the notification opens the location settings
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Request code 0 is shared with the work notification, but the two intents differ, so they
        // get separate pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notif)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.gps_error))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Id 2000 is the GPS warning; the verify button and the finish-work confirmation cancel
        // it.
        notificationManager.notify(2000, notificationBuilder.build());
    }


    /**
     * cancel notification by id that given
     *
     * @param notifyId id of notification to cancel
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        // Static so it can be called with any Context; cancelling an id that is not showing does
        // nothing.
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }


    public void dial(View view) {
        // Asks for confirmation before opening the dialer; ACTION_DIAL only fills in the number,
        // so no call permission is needed.
        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
        builder.setCancelable(false);
        builder.setTitle("");
        builder.setMessage(getString(R.string.call_to_support));
        builder.setPositiveButton(getString(R.string.yes_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:0200000000"));
                startActivity(i);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.no_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Refreshes the profile on a new thread. On "ok" it fills ProductProperty.Driver, saves the
     * display and status values and sends 4. On "error" or a JSON failure it sends -1, on a null
     * reply -2; any other status sends nothing, so the spinner and UI stay as they are.
     */
    private void doLogin(final String userName, final String password, final String token) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                RequestBody requestBody =
                        new MultipartBuilder().type(MultipartBuilder.FORM)
                                .addFormDataPart("tel", userName)
                                .addFormDataPart("password", password)
                                .addFormDataPart("action", "login")
                                .addFormDataPart("token", token)
                                .build();

                // A null return is treated as a connection error (-2).
                String returnedResp = httpHandler.makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {
                    try {
                        JSONObject driverJson = new JSONObject(returnedResp);

                        String status = driverJson.getString("status");
                        // Every key below must be present; getString and getInt throw
                        // JSONException on a missing key, which ends up as -1.
                        if (status.equals("ok")) {
                            ProductProperty.Driver.fname = driverJson.getString("fname");
                            ProductProperty.Driver.id = Integer.parseInt(driverJson.getString("id"));
                            ProductProperty.Driver.lname = driverJson.getString("lname");
                            ProductProperty.Driver.email = driverJson.getString("email");
                            ProductProperty.Driver.gender = driverJson.getString("gender");
                            ProductProperty.Driver.address = driverJson.getString("address");
                            ProductProperty.Driver.car_mode = driverJson.getString("car_mode");
                            ProductProperty.Driver.car_name = driverJson.getString("car_name");
                            ProductProperty.Driver.car_model = driverJson.getString("car_model");
                            ProductProperty.Driver.credit = driverJson.getString("credit");
                            ProductProperty.Driver.avatar = driverJson.getString("avatar");
                            ProductProperty.Driver.pelak = driverJson.getString("pelak");
                            ProductProperty.Driver.transit_id = driverJson.getInt("transit_id");

                            ProductProperty.Driver.total_distance = Float.parseFloat(driverJson.getString("total_distance"));
                            ProductProperty.Driver.driver_status = driverJson.getString("driverstatus");
                            ProductProperty.Driver.total_transit = driverJson.getInt("total_transit");
                            ProductProperty.Driver.total_vote = driverJson.getInt("total_vote");
                            ProductProperty.Driver.vip_is = driverJson.getInt("vip_is");
                            ProductProperty.Driver.hash = driverJson.getString("hash");
                            ProductProperty.Driver.taxi_service_id = driverJson.getInt("taxi_service_id");
                            ProductProperty.Driver.driver_code = driverJson.getString("driver_code");
                            ProductProperty.Driver.avg_rate = driverJson.getString("avg_rate");
                            ProductProperty.Driver.service_status = driverJson.getInt("service_status");

                            // These preferences feed onCreate's header, banner and date, and
                            // showPopup's auto-accept and traffic lock.
                            SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor tokenEditor = userPref.edit();
                            tokenEditor.putString("driverStatus", ProductProperty.Driver.driver_status);
                            // The field is updated together with the stored value, before the
                            // handler message, because case 4 reads driverStatus to choose the
                            // button state.
                            driverStatus = ProductProperty.Driver.driver_status;
                            // The display name is stored as last name, a space, then first name.
                            tokenEditor.putString("NAME", ProductProperty.Driver.lname + " " + ProductProperty.Driver.fname);
                            tokenEditor.putString("today", driverJson.getString("today"));
                            tokenEditor.putString("AVATAR", driverJson.getString("avatar"));
                            tokenEditor.putBoolean("AutoAccept", driverJson.getString("auto_accept").equals("1") ? true : false);
                            tokenEditor.putBoolean("is_taxi", driverJson.getString("is_taxi").equals("1") ? true : false);
                            tokenEditor.putString("extra_info_link",driverJson.getString("extra_info_link"));
                            tokenEditor.putString("extra_info",driverJson.getString("extra_info"));
                            tokenEditor.commit();

                            // Sent only after commit returns, so the handler reads the updated
                            // NAME and AVATAR.
                            handler.sendEmptyMessage(4);
                        } else if (status.equals("error")) {
                            handler.sendEmptyMessage(-1);
                        }
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(-1);
                    }

                } else
                    handler.sendEmptyMessage(-2);
            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed() {

        // Back first closes the right drawer; otherwise the task moves to the background instead
        // of finishing, so this activity stays alive.
        if (drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.RIGHT);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Click handler that opens the Test activity.
     */
    public void test(View view) {
        startActivity(new Intent(this, Test.class));
    }

    /**
     * Opens WebViewActivity.
     */
    public void openGide(View view) {
        startActivity(new Intent(this, com.obnolix.driver.WebViewActivity.class));
    }

    /**
     * Reads the link again at click time; the banner holding this action is visible only when the
     * stored link is not empty.
     */
    public void openExtraLink(View view){
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userPref.getString("extra_info_link", "")));
        startActivity(browserIntent);
    }


    // Starts or stops SendRequestService when no token is stored
    void setTimer(boolean startTimer) {
        // When a token is stored, this method does nothing, and starting or stopping work leaves
        // SendRequestService untouched.
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        String token = userPref.getString("TOKEN", "");
        if (token.trim().equals("")) {
            if (startTimer) {
                if (isMyServiceRunning(SendRequestService.class)) {
                    // An already running service is stopped first, so the start below runs it
                    // fresh with the new tripId.
                    stopService(new Intent(Home.this , SendRequestService.class));
                    Intent mServiceIntent = new Intent(Home.this, SendRequestService.class);
                    SharedPreferences.Editor tokenEditor = userPref.edit();
                    // tripId is committed before startService, so the service can read it from
                    // preferences when it starts.
                    tokenEditor.putInt("tripId", ProductProperty.TransitInfo.id);
                    tokenEditor.commit();
                    startService(mServiceIntent);
                } else {
                    Intent mServiceIntent = new Intent(Home.this, SendRequestService.class);
                    SharedPreferences.Editor tokenEditor = userPref.edit();
                    tokenEditor.putInt("tripId", ProductProperty.TransitInfo.id);
                    tokenEditor.commit();
                    startService(mServiceIntent);
                }
            } else {
                // Stopping a service that is not running does nothing.
                stopService(new Intent(this, SendRequestService.class));
            }
        }
    }

    /**
     * Returns true only when fine location is already granted; otherwise it shows the system
     * prompt and returns false, and the answer arrives in onRequestPermissionsResult with request
     * code 99.
     */
    public boolean checkLocationPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Both branches make the same request, so showing a rationale changes nothing here.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 99 is checkLocationPermission's request: once granted, the location service starts.
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startService(new Intent(this, com.obnolix.driver.LObnolixService.class));
    }

    /**
     * Recreates the activity on a "CHANGE_LANG" broadcast, so the screen is rebuilt with resources
     * for the new language.
     */
    public class LanguageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    }

    /**
     * Opens NewRequestActivity for an "OpenRequestActivity" broadcast, passing on its transitInfo
     * string and transitIndex int extras.
     */
    public class OpenRequestBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the broadcast while the request screen is already marked as showing; onResume
            // clears that mark.
            if (!ProductProperty.Driver.isRequestActivityShowing) {
                // Unregistering first means later broadcasts are ignored until this activity
                // resumes and registers again, so one request opens at most one screen.
                unregisterOpenRequest();
                Intent i = new Intent(context, com.obnolix.driver.NewRequestActivity.class);
                i.putExtra("transitInfo", intent.getExtras().getString("transitInfo"));
                i.putExtra("transitIndex", intent.getExtras().getInt("transitIndex"));
                // NEW_TASK is added because the activity is started with the receiver's context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.e("response=1", "Request class home");
                startActivity(i);
                Log.e("response=1", "Request class home opened");
            }
        }
    }

    /**
     * Shows or hides the connectivity snackbar for "Check_Internet" broadcasts.
     */
    public class NoInternetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "hasInternet" extra reads as false, which shows the snackbar.
            if (intent.getExtras().getBoolean("hasInternet"))
                internetSnackbar.dismiss();
            else
                internetSnackbar.show();
        }
    }
}
