// Stand-in for the Google Maps PolylineOptions: the points and look of a new line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10;
    /**
     * Caps left unset stay null in this stub; Google Maps defaults both ends of a polyline to a
     * butt cap.
     */
    SquareCap startCap, endCap;
    int jointType;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions startCap(SquareCap cap) {
        startCap = cap;
        return this;
    }

    public PolylineOptions endCap(SquareCap cap) {
        endCap = cap;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }
}
