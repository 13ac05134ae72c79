/*
 * Reacts to changes in location providers by reading the system location mode and sending a
 * broadcast with action "GPS" and a boolean GPS_IS_ON. When location is on, notification 2000 is
 * cancelled. When it is off, an ongoing notification is posted only if the stored driverStatus is
 * "1", and otherwise it is cancelled. The context from onReceive is kept in a field that
 * createNonRemovableNotification reads, so that method works only after onReceive has set it.
 */
package com.obnolix.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

public class GpsLocationReceiver extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if(intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            // LOCATION_MODE 0 means location is off, and the default of 0 makes an unreadable
            // setting count as off too.
            final int status = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,0);
            Intent mIntent = new Intent("GPS");
            if(status != 0){
                mIntent.putExtra("GPS_IS_ON",true);
                context.sendBroadcast(mIntent);
                ((ObnolixApplication)context.getApplicationContext()).cancelNotification(context,2000);
            }else{
                mIntent.putExtra("GPS_IS_ON",false);
                context.sendBroadcast(mIntent);
                // driverStatus defaults to "0", so a driver with no saved status gets no warning.
                if(SharedPreferencesManager.read("driverStatus","0").equals("1"))
                    createNonRemovableNotification();
                else
                    ((ObnolixApplication)context.getApplicationContext()).cancelNotification(context,2000);
            }
        }
    }

    private void createNonRemovableNotification(){
        Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Tapping the notification opens the system location settings, and FLAG_ONE_SHOT lets the
        // PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // The same string serves as the builder's channel id and as the channel created below, so
        // both must stay equal for the notification to show on Android O and later.
        String channelName = context.getString(R.string.gps_default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelName)
                .setSmallIcon(R.drawable.notif)
                .setColor(context.getResources().getColor(R.color.blue_driver))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.gps_error))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on, and creating a channel again with an existing id
        // does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelName, "Obnolix Channel", importance);
            manager.createNotificationChannel(channel);
        }
        // Id 2000 is the same id the cancelNotification calls use, so posting again replaces the
        // earlier warning rather than adding another.
        manager.notify(2000,builder.build());
    }
}
