// Stand-in for the Google Maps UiSettings: keeps which map gestures and buttons are on.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean rotateGestures = true, tiltGestures = true, myLocationButton = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
