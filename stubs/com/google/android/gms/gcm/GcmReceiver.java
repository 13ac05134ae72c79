// Stand-in for Google Play services' GcmReceiver: a plain BroadcastReceiver. With no services app
// there is no GCM listener service to hand the intent on to, so onReceive does nothing.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
