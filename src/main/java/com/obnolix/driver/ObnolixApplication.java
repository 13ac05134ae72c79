/*
 * Runs app-wide setup for the driver app and holds helpers that activities and the push receiver
 * call through the application object. It keeps one lazily built Volley queue, enables multidex
 * and vector support, and sets the default font. An activity lifecycle callback stops the floating
 * chat-head service and clears fixed notifications 20, 30 and 60 whenever an activity resumes, and
 * starts the chat head again when the app leaves the foreground. The other helpers build push
 * notifications with downloaded images, apply server view settings, switch the locale, show
 * spotlight intros and start or stop the location service.
 */
package com.obnolix.driver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.DataUtils.Utils;
import com.wooplr.spotlight.SpotlightView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ObnolixApplication extends MultiDexApplication {
    NotificationCompat.Builder notificationBuilder;
    /**
     * Created on first request and then reused; it is built from the application context, so it
     * never holds an activity.
     */
    private static RequestQueue requestQueue;

    /** The one Volley queue the image lists and Form1 share, so its threads start once. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs at attach time so classes in secondary dex files can be loaded before onCreate and
        // before anything else in the app runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Initialised again on resume, before the flags below are read, so the preference
                // store is ready whichever activity comes up first.
                SharedPreferencesManager.init(getApplicationContext());
                // Stopping the chat head and cancelling ids 20, 30 and 60 on every resume undoes
                // what onActivityPaused and the push receiver set up while the app was hidden.
                stopService(new Intent(activity, ChatHeadService.class));
                cancelNotification(activity, 20);
                cancelNotification(activity, 30);
                cancelNotification(activity, 60);

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The chat head is started only when another package's activity is on top, overlay
                // drawing is allowed, and startChatHead finds the driver status set.
                if (isApplicationBroughtToBackground())
                    if (Utils.canDrawOverlays(activity)){
                        startChatHead();
                    }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/IRANSansMobile(FaNum).ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        SharedPreferencesManager.init(getApplicationContext());
    }

    private void startChatHead() {
        // Reads the driver status as a string; only "1" starts the service, and the default "0"
        // means a missing value never starts it.
        if (SharedPreferencesManager.read("driverStatus", "0").equals("1")) {
            startService(new Intent(ObnolixApplication.this, ChatHeadService.class));
        }
    }

    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the top task; its top activity decides whether the app is in the
        // background. An empty list counts as foreground and returns false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancelling an id with no posted notification has no effect, so the resume callback can call
     * this for all three ids every time.
     */
    public void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    public void changeLanguage(Context context) {
        Resources res = context.getResources();
        // The language code stored under "localekey" falls back to "fa" when nothing is saved.
        Locale myLocale = new Locale(SharedPreferencesManager.read("localekey", "fa"));
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            conf.setLocale(myLocale);
        else conf.locale = myLocale;
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
        // The "change_lang" broadcast goes out only after the configuration is updated, so
        // receivers that reload text get the new locale.
        context.sendBroadcast(new Intent("change_lang"));
    }

    /**
     * Builds a small and an expanded custom layout, picks a tap target, then downloads the icon
     * and image on a worker thread and posts the notification when that thread ends. The
     * notification id comes from the caller. The push receiver passes 20 or 60 for types it
     * replaces, and an id from getRandomId or the payload otherwise.
     */
    public void sendCustomNotification(String title, String url, int NotificationNum, String icon, String image, String mainTitle, String activityName) {
        RemoteViews smallNotifView = new RemoteViews(getPackageName(), R.layout.custom_notification_view);
        smallNotifView.setTextViewText(R.id.titleTxt, title);
        final RemoteViews notificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.custom_large_notification_view);
        // A blank main title falls back to the app name; the message text appears in both layouts.
        notificationLayoutExpanded.setTextViewText(R.id.titleTxt, mainTitle.trim().equals("") ? getString(R.string.app_name) : mainTitle);
        notificationLayoutExpanded.setTextViewText(R.id.msgTxt, title);


        Intent showTaskIntent;
        // A blank url opens a local activity named by activityName. For example "MainActivity"
        // gives com.obnolix.driver.MainActivity, while a name with no matching class falls back to
        // SplashActivity. A non-blank url opens WebViewActivity with it instead.
        if (url.trim().equals("")) {
            try {
                showTaskIntent = new Intent(this, Class.forName("com.obnolix.driver." + activityName));
            } catch (ClassNotFoundException e) {
                showTaskIntent = new Intent(this, SplashActivity.class);
            }
            showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            showTaskIntent = new Intent(this, WebViewActivity.class);
            showTaskIntent.putExtra("url", url);
        }

        // The request code is the notification id, so notifications with different ids keep
        // separate pending intents. FLAG_ONE_SHOT lets each one be used only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NotificationNum,
                showTaskIntent, PendingIntent.FLAG_ONE_SHOT);
        String CHANNEL_ID = getString(R.string.default_notification_channel_id);// The id of the channel.
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_sound);
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.mipmap.notif);
        notificationBuilder.setColor(getResources().getColor(R.color.blue_driver));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(sound);
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        notificationBuilder.setLights(0xFFFF0000, 3000, 3000);//Red colored LED light
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(smallNotifView);
        notificationBuilder.setCustomBigContentView(notificationLayoutExpanded);
        // The field is replaced on every call. The thread captures this local reference so it
        // posts the builder from its own call even if another call starts meanwhile.
        final NotificationCompat.Builder builder = notificationBuilder;

        // Network reads run off the calling thread. The expanded view is changed before
        // builder.build() runs in finally, so downloaded bitmaps are part of the posted
        // notification.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A blank icon or image url skips that download. A stream that does not decode
                    // to a bitmap leaves the layout's default view in place.
                    if (!icon.trim().equals("")) {
                        URL url = new URL(icon);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        if (myBitmap != null) {
                            // The icon is cropped to a circle before it goes into the large-icon
                            // slot; the big image is used as is.
                            notificationLayoutExpanded.setImageViewBitmap(R.id.largeIconImg, getCroppedBitmap(myBitmap));
                        }
                    }

                    if (!image.trim().equals("")) {
                        URL url = new URL(image);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        if (myBitmap != null) {
                            notificationLayoutExpanded.setImageViewBitmap(R.id.imageview, myBitmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // From API 26 on, a notification needs an existing channel, so the channel
                    // with the id from resources is created before notify.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Obnolix Channel", importance);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                    mNotificationManager.notify(NotificationNum, builder.build());
                }
            }
        }).start();

    }

    /**
     * Masks a bitmap to a circle. An opaque disc is drawn first, then the source is drawn with
     * SRC_IN, which keeps source pixels only where the disc is. For a 100x100 icon the disc has
     * centre (50,50) and radius 50, and the corners come out transparent.
     */
    Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Applies per-view settings from the driver config. Each key is a view id name and each value
     * is a code. "1" sets GONE, "2" INVISIBLE and "3" VISIBLE; "4" removes the click listener, and
     * "5" enables the view and makes it clickable. Other codes do nothing.
     */
    public void changeView(Activity activity, View rootView) throws JSONException {
        if (Driver.DriverInfo.enConfig != null) {
            Iterator<String> iter = Driver.DriverInfo.enConfig.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A JSONException on one key is swallowed, so the remaining keys are still
                // applied.
                try {
                    String value = (String) Driver.DriverInfo.enConfig.get(key);
                    int id = activity.getResources().getIdentifier(key, "id",
                            getPackageName());
                    View targetView;
                    // With no root view the lookup searches the activity's window; otherwise it
                    // searches only under the given root, such as a fragment's view.
                    if (rootView == null)
                        targetView = activity.findViewById(id);
                    else
                        targetView = rootView.findViewById(id);

                    // Ids that match no view in the searched tree are skipped.
                    if (targetView != null) {
                        switch (value) {
                            case "1":
                                targetView.setVisibility(View.GONE);
                                break;
                            case "2":
                                targetView.setVisibility(View.INVISIBLE);
                                break;
                            case "3":
                                targetView.setVisibility(View.VISIBLE);
                                break;
                            case "4":
                                targetView.setOnClickListener(null);
                                break;
                            case "5":
                                targetView.setEnabled(true);
                                targetView.setClickable(true);
                                break;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }


    /**
     * Builds and shows a spotlight that highlights the target view, with the heading and
     * subheading in the app font on a dark mask. It returns null instead of a view when the
     * library throws IllegalStateException, so callers must check the result.
     */
    public SpotlightView showIntro(View view, String usageId, String title, String subTitle, Activity context) {
        try {
            return new SpotlightView.Builder(context)
                    .introAnimationDuration(400)
                    .enableRevealAnimation(false)
                    .performClick(true)
                    .fadeinTextDuration(200)
                    .setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/IRANSansMobile(FaNum).ttf"))

                    .headingTvColor(Color.parseColor("#FFFFFF"))
                    .headingTvSize(16)
                    .headingTvText(title)

                    .subHeadingTvColor(Color.parseColor("#ffffff"))
                    .subHeadingTvSize(14)
                    .subHeadingTvText(subTitle)

                    .maskColor(Color.parseColor("#dc000000"))
                    .target(view)
                    .lineAnimDuration(200)
                    .lineAndArcColor(Color.parseColor("#0fbbcf"))
                    .dismissOnTouch(true)
                    .dismissOnBackPress(true)
                    .enableDismissAfterShown(false)
                    .usageId(usageId)
                    .show();
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", e.toString());
        }
        return null;
    }

    public String getSelectedLangName(){
        // The int stored under "localetag" maps 0, 1 and 2 to the Farsi, English and Arabic names.
        // Any other value falls through to the Farsi name, the same as the default 0.
        switch (SharedPreferencesManager.read("localetag",0)){
            case 0:
                return getString(R.string.farsi_str);
            case 1:
                return getString(R.string.english_str);
            case 2:
                return getString(R.string.arabic_str);
        }
        return getString(R.string.farsi_str);
    }

    /**
     * Always sends the location service a start-foreground call. The driver status picks the
     * action: "1" asks the service to start foreground work, and anything else asks it to stop.
     */
    public void startLocationService(){
        String dS = SharedPreferencesManager.read("driverStatus","0");
        Intent serviceIntent = new Intent(this, LObnolixService.class);
        if (dS.equals("1"))      serviceIntent.setAction(ConstantsURL.STARTFOREGROUND_ACTION);
        else serviceIntent.setAction(ConstantsURL.STOPFOREGROUND_ACTION);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public int getRandomId(){
        Random r = new Random();
        // nextInt(9) yields 0 to 8, so ids run from 2 to 10. They stay clear of the fixed ids 20,
        // 30 and 60 that onActivityResumed cancels.
        return r.nextInt(9) + 2;
    }

}
