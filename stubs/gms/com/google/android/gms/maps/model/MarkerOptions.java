// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng value) { position = value; return this; }

    public MarkerOptions title(String value) { title = value; return this; }

    public MarkerOptions icon(BitmapDescriptor value) { icon = value; return this; }
}
