// Stand-in for Google Play services' FusedLocationProviderClient: hands the request on to the
// device's LocationManager GPS provider and passes each fix to the LocationCallback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    // One registration per callback, whichever client made it, as with the services app.
    private static final Map<LocationCallback, android.location.LocationListener> LISTENERS = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        LISTENERS.put(callback, listener);
        // Only GPS is asked, and only at the fastest interval; interval and priority go unused,
        // while the library blends providers to meet them.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval,
                request.smallestDisplacement, listener, looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
