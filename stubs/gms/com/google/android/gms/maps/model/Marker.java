// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final String title;
    public final BitmapDescriptor icon;
    public boolean info_window_shown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public void showInfoWindow() { info_window_shown = true; }
}
