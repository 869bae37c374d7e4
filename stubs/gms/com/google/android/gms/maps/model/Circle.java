// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.maps.model;

public final class Circle {
    public final LatLng center;
    public double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public void setRadius(double value) { radius = value; }
}
