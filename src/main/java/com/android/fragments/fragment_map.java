/*
 * Lets the user choose a centre and radius on a map, then go on to alerts. The centre comes from a
 * map tap, a typed address or the device's last location, and a seek bar sets the radius. A marker
 * and a circle show the chosen area. The constructor registers the instance in
 * MainActivity.bundle, and its getters expose the location, radius and a blurred map snapshot.
 * onResume runs initialize once per inflated view; it wires the listeners and then draws the
 * stored location. navigate_to_address redraws the marker and circle and moves the camera, and
 * set_circle draws or resizes the circle from _radius.
 */
package com.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.linqs.MainActivity;
import com.android.linqs.R;
import com.android.linqs.defaults;
import com.android.utility.animations;
import com.android.utility.custom_draw;
import com.android.utility.utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class fragment_map extends Fragment implements GoogleMap.OnMapClickListener {

    /**
     * Blurred map image, filled asynchronously by get_snapshot; null until the first snapshot
     * arrives.
     */
    private Bitmap _map_bitmap;
    private EditText _address;
    private GoogleMap _map;
    private Fragment _map_raw;
    private Circle _map_circle;
    private SeekBar _set_radius;
    private Button _get_alerts;
    private View _root;
    /**
     * Radius in miles; it is converted to metres only when the circle is drawn.
     */
    private double _radius;
    private float _zoom;
    private LatLng _location;
    private boolean _initialized;

    public static fragment_map create()
    {
        return new fragment_map();
    }

    public fragment_map()
    {
        MainActivity.bundle._map = this;
        _radius = defaults.radius_miles_min;
        _zoom = defaults.zoom_level;
        // Starts at 0,0, and initialize draws whatever location is stored when it runs.
        _location = new LatLng(0,0);
        _initialized = false;
    }

    public LatLng get_location() {
        return _location;
    }

    public double get_radius() {
        return _radius;
    }

    /**
     * The snapshot is delivered through a callback, so _map_bitmap changes after this returns. A
     * get_mapview call made right away can still return the previous bitmap or null.
     */
    private void get_snapshot()
    {
        GoogleMap.SnapshotReadyCallback cb = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                _map_bitmap = custom_draw.blur(_root, bitmap);
            }
        };
        _map.snapshot(cb);
    }

    public Bitmap get_mapview()
    {
        return _map_bitmap;
    }

    /**
     * Only stores the value; nothing is redrawn until navigate_to_address or initialize runs.
     */
    public void set_location(LatLng in_location)
    {
        try
        {
            _location = in_location;
        } catch (Exception ex)
        {
            utilities.log_error(ex);
        }
    }

    /**
     * Only stores the value; the drawn circle keeps its size until set_circle is called.
     */
    public void set_radius(double in_radius)
    {
        try
        {
            _radius = in_radius;
        } catch (Exception ex)
        {
            utilities.log_error(ex);
        }
    }

    /**
     * Passing true adds a new circle at _location, which is needed after _map.clear() has removed
     * the old one. Passing false only resizes the existing circle, so its centre stays where it
     * was drawn. If no circle exists yet, nothing happens.
     */
    public void set_circle(boolean create)
    {
        try
        {
            if (create)
            {
                utilities.log_error("_map_circle = null");

                CircleOptions copt = new CircleOptions();

                copt.center(_location);
                // Circle radii are in metres, so the mile value is converted here and in the
                // resize branch.
                copt.radius(utilities.miles_to_mtrs(_radius));
                copt.fillColor(defaults.shadeColor);
                copt.strokeColor(defaults.strokeColor);
                copt.strokeWidth(2.0f);

                _map_circle = _map.addCircle(copt);
            }
            else if (_map_circle != null)
                _map_circle.setRadius(utilities.miles_to_mtrs(_radius));
        }
        catch (Exception ex)
        {
            utilities.log_error(ex);
        }
    }

    /**
     * A null argument geocodes the address box. If geocoding fails, _location and the old marker
     * stay as they were.
     */
    public void navigate_to_address(LatLng in_latlng, boolean zoom_to)
    {
        LatLng found = in_latlng;
        if (in_latlng == null)
            found = utilities.address_to_latlng(_address.getText().toString(), getActivity());

        if (found == null) { utilities.log_error("failed obtaining target lat long"); return; }
        _location = found;

        // Clearing removes the old marker and circle together. That is why set_circle(true) is
        // called below instead of a resize.
        _map.clear();

        MarkerOptions mkopt = new MarkerOptions();

        mkopt.position(_location);
        _map.addMarker(mkopt);

        set_circle(true);

        // With zoom_to set, the camera jumps to the last recorded zoom. Without it, the camera
        // pans with animation and keeps the current zoom.
        if (zoom_to)
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_location, _zoom));
        else
            _map.animateCamera(CameraUpdateFactory.newLatLng(_location));
    }

    public void initialize()
    {
        // Early returns leave _initialized false, so onResume retries. Unlike the details
        // fragment, this method has no catch, so exceptions reach onResume.
        if (_root == null) { utilities.log_error("_root=null"); return; }

        FragmentManager fm = getActivity().getFragmentManager();

        if (fm == null) { utilities.log_error("fm = null"); return; }

        _map_raw = fm.findFragmentById(R.id.map);

        if (_map_raw == null) { utilities.log_error("raw = null"); return; }

        MapFragment map_fragment = (MapFragment) _map_raw;

        _map = map_fragment.getMap();

        if (_map == null) { utilities.log_error("map = null"); return; }

        _map.setPadding(0, defaults.map_padding, 0, 0);

        // Returning true suppresses the default behaviour. The listener connects the location
        // client if it is idle and then uses the last known fix. A null fix, such as one read
        // while the client is still connecting, is only logged.
        GoogleMap.OnMyLocationButtonClickListener fn_on_my_location = new GoogleMap.OnMyLocationButtonClickListener() {
            public boolean onMyLocationButtonClick() {
                try
                {
                    if (MainActivity.bundle._location_client == null)
                        utilities.log_error("_location_client = null");
                    else {
                        if (!MainActivity.bundle._location_client.isConnected() &&
                                !MainActivity.bundle._location_client.isConnecting())
                            MainActivity.bundle._location_client.connect();

                        Location loc = MainActivity.bundle._location_client.getLastLocation();

                        if (loc == null)
                            utilities.log_error("Failed obtaining last known location");
                        else {
                            _location = new LatLng(loc.getLatitude(), loc.getLongitude());
                            // Reuses the normal path, so the device location gets a marker and
                            // circle and a jump at the current zoom, just like a chosen address.
                            navigate_to_address(_location, true);
                        }
                    }
                } catch (Exception ex) { utilities.log_error(ex); }
                return true;
            }
        };

        _map.setMyLocationEnabled(true);
        _map.setBuildingsEnabled(true);
        _map.setIndoorEnabled(true);
        _map.setOnMyLocationButtonClickListener(fn_on_my_location);

        _get_alerts = (Button) _root.findViewById(R.id.get_alerts);
        if (_get_alerts == null) { utilities.log_error("_get_alerts = null"); return; }

        _address = (EditText) _root.findViewById(R.id.address);
        if (_address == null) { utilities.log_error("_address = null"); return; }

        _set_radius = (SeekBar) _root.findViewById(R.id.set_radius);
        if (_set_radius == null) {utilities.log_error("_set_radius = null"); return;}

        TextView.OnEditorActionListener fn_click_enter_address = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard before geocoding. The null argument makes navigate_to_address
                // read the text box.
                utilities.dismiss_keyboard(getActivity(), _address.getWindowToken());
                navigate_to_address(null, false);
                return true;
            }
        };

        SeekBar.OnSeekBarChangeListener fn_on_change_radius = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A linear mapping from progress 0..100 to the mile range: 0 gives
                // radius_miles_min, 100 gives radius_miles_max, and 50 gives their midpoint. Only
                // _radius changes while dragging.
                _radius = defaults.radius_miles_min + (((defaults.radius_miles_max - defaults.radius_miles_min) * progress) / 100.0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The circle is resized once, when the finger lifts, not on every progress step.
                set_circle(false);
            }
        };

        View.OnClickListener fn_get_alerts = new View.OnClickListener() {
            public void onClick(View view) {
                // The snapshot arrives asynchronously while the flip starts at once, so the
                // blurred image can land after the flip begins.
                get_snapshot();
                animations.flip(getFragmentManager(), null, null);
            }
        };

        GoogleMap.OnCameraChangeListener fn_on_camera_change = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                _zoom = position.zoom;
            }
        };

        _map.setOnCameraChangeListener(fn_on_camera_change);
        _get_alerts.setOnClickListener(fn_get_alerts);
        _map.setOnMapClickListener(this);
        _address.setOnEditorActionListener(fn_click_enter_address);

        // inverse of the radius mapping in onProgressChanged
        int progress =  (int)(((_radius - defaults.radius_miles_min) * 100) / (defaults.radius_miles_max - defaults.radius_miles_min));

        // Example with a min of 1 and a max of 11 miles: a radius of 6 gives (5*100)/10 = 50, and
        // the int cast truncates fractions. The listener is attached afterwards, so this
        // setProgress does not write a rounded value back into _radius.
        _set_radius.setProgress(progress);
        _set_radius.setOnSeekBarChangeListener(fn_on_change_radius);

        // Draws the stored location with a marker and circle, jumping to it at the stored zoom.
        navigate_to_address(_location, true);

        _initialized = true;
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
    }

    @Override
    public void onSaveInstanceState(Bundle args)
    {
        super.onSaveInstanceState(args);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            _root = inflater.inflate(R.layout.fragment_map, container, false);

            if (_root == null)
                utilities.log_error("_root = null");

        } catch (Exception ex) { utilities.log_error(ex); }

        return _root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!_initialized)
            initialize();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        utilities.destroy_view(_root);
        // Cleared so that listeners are wired again on the newly inflated view at the next resume.
        _initialized = false;
    }

    /**
     * A tapped point is used directly without geocoding, and the camera pans without changing
     * zoom.
     */
    @Override
    public void onMapClick(LatLng location) {
        utilities.dismiss_keyboard(getActivity(), _address.getWindowToken());
        navigate_to_address(location, false);
    }
}
