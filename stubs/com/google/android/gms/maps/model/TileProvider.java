// Stand-in for the Google Maps TileProvider: a source of map tiles (this map draws none).
package com.google.android.gms.maps.model;

public interface TileProvider {
}
