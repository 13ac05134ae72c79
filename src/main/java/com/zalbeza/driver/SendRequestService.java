/*
 * Arms a one-shot alarm when the service is created and cancels it when the service is destroyed.
 * The alarm broadcasts the action send_request with the stored tripId.
 */
package com.zalbeza.driver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class SendRequestService extends Service {

    int tripId;
    public static AlarmManager am;
    public static PendingIntent pIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("userPref", MODE_PRIVATE);
        // A missing key yields 0, which selects the 5 second delay; any other id waits 30 seconds.
        tripId = sharedPreferences.getInt("tripId", 0);
        am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("send_request");
        i.putExtra("tripId", tripId);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code and
        // action, so the extra carries the freshly read tripId.
        pIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        if (tripId == 0) {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pIntent);
        }
    }

    @Override
    public void onDestroy() {
        Log.e("resopnse", "onDestroy");
        // Cancels through the static pIntent set in onCreate.
        am.cancel(pIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the process it recreates the service, so onCreate runs again and
        // re-arms the alarm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
