/*
 * Watches location provider changes and keeps the ongoing GPS warning, notification id 2000, in
 * step with them. It is removed when location is on, and when location is off it is shown only if
 * the stored driverStatus is "1". GcmBroadcastReceiver uses the same id for its GPS notification,
 * so cancelling here clears that one too.
 */
package com.zalbeza.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.obnolix.driver.R;

public class GpsLocationReceiver extends BroadcastReceiver {
    Context context;
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        SharedPreferences userPref=context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            // A missing setting reads as LOCATION_MODE_OFF, so any mode other than off counts as
            // location being on.
            int mode = Settings.Secure.getInt(context.getContentResolver(),Settings.Secure.LOCATION_MODE,Settings.Secure.LOCATION_MODE_OFF);
            if(mode!=Settings.Secure.LOCATION_MODE_OFF) {
                cancelNotification(context,2000);
            }
            else{
                // driverStatus defaults to "0", so a missing value never shows the warning.
                if(userPref.getString("driverStatus","0").equals("1")) {
                    createNonRemovableNotification();
                }
                else
                    cancelNotification(context,2000);
            }
        }
    }
    /**
     * setOngoing keeps the user from swiping the warning away, so it stays until
     * cancelNotification removes id 2000; tapping opens the location settings.
     */
    void createNonRemovableNotification()
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.notif)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.gps_error))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(2000 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Static, so other classes can clear a notification by id without an instance.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }
}
