// Stand-in for Google Play services (not served): only the members this app calls.
// A renderer: it keeps what it is given; its snapshot draws the map's view into a bitmap.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    View view;
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Circle> circles = new ArrayList<Circle>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    public int padding_top;
    public boolean my_location_enabled;
    public OnMapClickListener on_map_click;
    public OnMyLocationButtonClickListener on_my_location_button_click;
    public OnCameraChangeListener on_camera_change;

    /**
     * Keeps only the top value, unlike Google Maps, which applies all four paddings.
     */
    public void setPadding(int left, int top, int right, int bottom) { padding_top = top; }

    public void setMyLocationEnabled(boolean enabled) { my_location_enabled = enabled; }

    /**
     * Ignored here, unlike Google Maps, which turns 3D buildings on or off.
     */
    public void setBuildingsEnabled(boolean enabled) { }

    public void setIndoorEnabled(boolean enabled) { }

    public void setOnMapClickListener(OnMapClickListener listener) { on_map_click = listener; }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        on_my_location_button_click = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { on_camera_change = listener; }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom == null ? camera.zoom : update.zoom);
        if (on_camera_change != null) on_camera_change.onCameraChange(camera);
    }

    /**
     * Jumps at once with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /**
     * Draws the plain view and calls back at once, unlike Google Maps, which renders the map
     * later.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
