// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng value) { center = value; return this; }

    public CircleOptions radius(double value) { radius = value; return this; }

    public CircleOptions fillColor(int value) { return this; }

    public CircleOptions strokeColor(int value) { return this; }

    public CircleOptions strokeWidth(float value) { return this; }
}
