/*
 * On boot, restarts the app's foreground services from saved preferences. LObnolixService starts
 * when the stored driverStatus is not 0 and credentials are saved. RObnolixService starts when
 * credentials are saved and push delivery is mqtt.
 */
package com.obnolix.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

public class StartServiceReceiver extends BroadcastReceiver {
    public StartServiceReceiver() {
    }
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            String user = SharedPreferencesManager.read("USERNAME", null);
            String pass = SharedPreferencesManager.read("PASSWORD", null);
            if (!SharedPreferencesManager.read("driverStatus", "0").equals("0") && user!=null && pass!=null) {
                Intent startIntent = new Intent(context, LObnolixService.class);
                startIntent.setAction(ConstantsURL.STARTFOREGROUND_ACTION);
                ContextCompat.startForegroundService(context, startIntent);
            }
            // A missing, blank or literal "null" token forces mqtt whatever push_item says, as
            // happens after showNullTokenDialog has stored "null".
            String push_item = SharedPreferencesManager.read("push_item", "");
            if(SharedPreferencesManager.read("TOKEN", "").equals("null")
                    || SharedPreferencesManager.read("TOKEN", null) == null
                    || SharedPreferencesManager.read("TOKEN", "").trim().equals(""))
                push_item = "mqtt";
            if(push_item.equals("mqtt") && user!=null && pass!=null){
                Intent startIntent = new Intent(context, RObnolixService.class);
                startIntent.setAction(ConstantsURL.STARTFOREGROUND_ACTION);
                ContextCompat.startForegroundService(context, startIntent);
            }
        }
    }
}
