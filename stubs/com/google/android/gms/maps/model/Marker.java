// Stand-in for the Google Maps Marker: a marker kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> onMap;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private Object tag;

    public Marker(List<Marker> onMap, MarkerOptions options) {
        this.onMap = onMap;
        position = options.position;
        icon = options.icon;
        onMap.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        onMap.remove(this);
    }
}
