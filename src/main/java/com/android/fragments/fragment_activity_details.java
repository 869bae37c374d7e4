/*
 * Shows one activity's details from a JSON object: title, content, times derived from its
 * timestamp, a category label and colour, and a map marker at its coordinates. The constructor
 * registers the instance in MainActivity.bundle, so other code can pass it the JSON through
 * set_activity_details before it is shown. onCreateView inflates the layout, and onResume calls
 * initialize once per inflated view to fill the texts and place the marker. onDestroyView clears
 * the flag, so a recreated view is filled again. The JSON must be set before the fragment resumes,
 * because initialize reads it.
 */
package com.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.linqs.MainActivity;
import com.android.linqs.R;
import com.android.linqs.defaults;
import com.android.utility.utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

import org.json.JSONObject;

public class fragment_activity_details extends Fragment {

    /**
     * Title shown in the marker's info window.
     */
    static String EVENT_LOCATION = "Event Location";
    private View _root;
    private boolean _initialized;
    private JSONObject _activity_details;
    private GoogleMap _map;
    private LatLng _center;
    private Double _rad;
    private Marker _marker;
    private LatLng _location;
    /**
     * Last zoom reported by the camera listener, so the my-location button re-centres without
     * resetting the user's zoom.
     */
    private float _zoom;

    public static fragment_activity_details create() { return new fragment_activity_details(); }

    public fragment_activity_details()
    {
        // Registration happens on construction, so the most recently constructed instance is the
        // one the rest of the app reaches through the bundle.
        MainActivity.bundle._activity_details = this;
        _initialized = false;
        _zoom = defaults.zoom_level_details;
    }

    public void set_center(LatLng in)
    {
        _center = in;
    }

    public void set_radius(Double in)
    {
        _rad = in;
    }

    public void set_activity_details(JSONObject in)
    {
        _activity_details = in;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try {
            _root = inflater.inflate(R.layout.fragment_activity_details, container, false);

            if (_root == null)
                utilities.log_error("failed inflating fragment_main_layout");

        } catch (Exception ex) { utilities.log_error(ex); }

        return _root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground. The flag limits the marker and text
        // setup to once per inflated view.
        if (!_initialized)
            initialize();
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
    public void onDestroyView()
    {
        super.onDestroyView();
        utilities.destroy_view(_root);
        // Cleared so that a newly inflated view is filled again on the next resume, since the old
        // view's texts and map go away with it.
        _initialized = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * An early return or a caught exception leaves _initialized false, so initialize is tried
     * again on the next onResume.
     */
    public void initialize()
    {
        try {
            if (_root == null) { utilities.log_error("_root = null"); return;}

            // The map is a separate fragment registered with the activity's fragment manager, so
            // it is looked up by id there rather than through this fragment's own manager.
            FragmentManager fm = getActivity().getFragmentManager();

            if (fm == null) {utilities.log_error("fm = null"); return; }

            Fragment raw = fm.findFragmentById(R.id.sec_map);

            if (raw == null) { utilities.log_error("raw = null"); return; }

            MapFragment map = (MapFragment) raw;

            _map = map.getMap();

            if (_map == null) { utilities.log_error("map = null"); return; }

            // Returning true consumes the click, which suppresses the map's default jump to the
            // device position. The camera goes back to the event location at the last seen zoom
            // instead.
            GoogleMap.OnMyLocationButtonClickListener fn_on_my_location = new GoogleMap.OnMyLocationButtonClickListener() {
                public boolean onMyLocationButtonClick() {
                    try
                    {
                        // If initialize stopped before _location was assigned, this call fails and
                        // the error is only logged.
                        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_location, _zoom));
                    } catch (Exception ex) { utilities.log_error(ex); }
                    return true;
                }
            };

            _map.setMyLocationEnabled(true);
            _map.setBuildingsEnabled(true);
            _map.setIndoorEnabled(true);
            // Top padding moves the map's controls and visual centre down by defaults.map_padding
            // pixels.
            _map.setPadding(0, defaults.map_padding, 0, 0);
            _map.setOnMyLocationButtonClickListener(fn_on_my_location);
            
			GoogleMap.OnCameraChangeListener fn_on_camera_change = new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    _zoom = position.zoom;
                }
            };

            _map.setOnCameraChangeListener(fn_on_camera_change);

            utilities.set_text(_root, R.id.txt_title, _activity_details.getString("title"));
            utilities.set_text(_root, R.id.txt_content, _activity_details.getString("content"));

            // The one parsed timestamp drives three fields: the absolute time, the time elapsed
            // since it, and the expiry computed with ttl.
            Date ts = utilities.string_to_date(_activity_details.getString("timestamp"));

            utilities.set_time_as_string(_root, R.id.txt_timestamp, ts);
            utilities.set_elapsed_time_as_string(_root, R.id.txt_duration, ts);
            utilities.set_ttl_time_as_string(_root, R.id.txt_expiration, ts, _activity_details.getInt("ttl"));
            utilities.set_bg_color(_root, R.id.txt_category, utilities.get_color_for_category(_activity_details.getInt("category")));
            utilities.set_text(_root, R.id.txt_category, utilities.get_category_string(_activity_details.getInt("category")));

            utilities.log_info(_activity_details.toString());

            _location = new LatLng(_activity_details.getDouble("latitude"), _activity_details.getDouble("longitude"));

            // Removes any marker left from an earlier initialize on the same map, so only one
            // event marker remains.
            _map.clear();

            // The marker hue is derived from the same category field that sets the label colour
            // above.
            float icon_hue = (float)utilities.get_hue_for_category(_activity_details.getInt("category"));

            MarkerOptions mkopt = new MarkerOptions();

            mkopt.position(_location);
            mkopt.title(EVENT_LOCATION);
            mkopt.icon(BitmapDescriptorFactory.defaultMarker(icon_hue));

            _marker = _map.addMarker(mkopt);

            // Opens the info window so the title shows without a tap.
            _marker.showInfoWindow();

            // Uses the fixed detail zoom rather than _zoom, so every initialize starts at the same
            // zoom no matter how the map was used before.
            _map.moveCamera(CameraUpdateFactory.newLatLngZoom(_location, defaults.zoom_level_details));

            // Set last, so any failure above leaves the fragment eligible for a retry.
            _initialized = true;

        } catch (Exception ex) { utilities.log_error(ex); }
    }
}
