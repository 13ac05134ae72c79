// Stand-in for the Google Maps SquareCap: a square end on a polyline.
package com.google.android.gms.maps.model;

public final class SquareCap {
}
