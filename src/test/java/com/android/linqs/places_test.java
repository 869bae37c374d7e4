/*
 * Exercises the place picker map, the alert details screen, and how the alerts screen keeps and
 * restores its state. Tests get the map through map(id), the map of the MapFragment with that id.
 * They call its click listeners directly and read its markers and circles. Seek bar input goes
 * through real touch events, so the picker sees user changes. The saved-state test reads the app's
 * shared preferences and rebuilds the activity from a Bundle with a fresh object_bundle.
 */
package com.android.linqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.android.fragments.fragment_map;
import com.android.utility.utilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

// jobs 4, 6 and 11: picking a place, an alert's details, the alerts screen's saved state
public class places_test extends host {

    static final double latitude = 27.7172, longitude = 85.3240; // Kathmandu in places.txt

    GoogleMap map(int id) {
        return ((MapFragment) controller.get().getFragmentManager().findFragmentById(id)).getMap();
    }

    fragment_map open_map() {
        launch();
        click(alerts(), R.id.get_started_navigate_to_map);
        assertTrue(MainActivity.bundle._map.isResumed());
        return MainActivity.bundle._map;
    }

    /**
     * Builds a touch at x with a fixed y of 5 and no meta state, timed now.
     */
    void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    void assert_at(Marker marker, double lat, double lng) {
        // Positions are compared within 1e-9, so only exact coordinates pass.
        assertEquals(lat, marker.position.latitude, 1e-9);
        assertEquals(lng, marker.position.longitude, 1e-9);
    }

    @Test
    public void a_place_is_picked_by_tap_address_or_my_location_and_its_alerts_fetched() throws Exception {
        post_alert("someone", "Near", 4, latitude + 0.0725, longitude);  // 5 miles north
        post_alert("someone", "Far", 4, latitude + 0.5, longitude);      // 35 miles north
        // The device is elsewhere, so the first fetch finds nothing and only the picked place
        // brings alerts.
        set_device_location(18.5944, -72.3074);
        launch();
        await_summary("Found 0 events");
        click(alerts(), R.id.navigate_to_map);
        fragment_map picker = MainActivity.bundle._map;
        GoogleMap map = map(R.id.map);

        // A tap moves the single marker and centres the radius circle on the tapped point.
        map.on_map_click.onMapClick(new LatLng(11.2, 125.0));
        assert_at(map.markers.get(0), 11.2, 125.0);
        assertEquals(1, map.circles.size());
        assertEquals(11.2, map.circles.get(0).center.latitude, 1e-9);

        // The my-location button moves the marker to the device location.
        map.on_my_location_button_click.onMyLocationButtonClick();
        assert_at(map.markers.get(0), 18.5944, -72.3074);

        EditText address = (EditText) picker.getView().findViewById(R.id.address);
        address.setText("Kathmandu");
        // The search action geocodes the typed address and replaces the marker, keeping the count
        // at one.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, map.markers.size());
        assert_at(map.markers.get(0), latitude, longitude);
        address.setText("Atlantis");
        // An address that cannot be found leaves the marker where it was.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, map.markers.size());
        assert_at(map.markers.get(0), latitude, longitude);

        SeekBar seek = (SeekBar) picker.getView().findViewById(R.id.set_radius);
        // A press and release at the middle lands near 50; the 30 to 70 bounds allow for the bar's
        // padding.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f);
        assertTrue(seek.getProgress() > 30 && seek.getProgress() < 70);
        // Progress maps linearly to 1 to 30 miles; for example, progress 50 gives 1 + 29 * 0.5 =
        // 15.5 miles.
        double radius = 1 + 29 * seek.getProgress() / 100.0;
        assertEquals(radius, picker.get_radius(), 1e-9);
        // The circle is drawn in metres, converted from the picked miles.
        assertEquals(utilities.miles_to_mtrs(radius), map.circles.get(0).radius, 1e-6);

        click(picker, R.id.get_alerts);
        // get_mapview returns a snapshot as wide as the map fragment's view.
        Bitmap picture = picker.get_mapview();
        assertNotNull(picture);
        assertEquals(controller.get().getFragmentManager().findFragmentById(R.id.map).getView().getWidth(), picture.getWidth());
        assertEquals(0xFFB8D8B0, picture.getPixel(5, 5));
        // With a radius of about 15.5 miles, the alert 5 miles north is found and the one 35 miles
        // north is not.
        await_summary("Found 1 events");
        assertEquals("Near", text(((ViewGroup) alerts().getView().findViewById(R.id.container)).getChildAt(0), R.id.txt_title));
        assertTrue(text(alerts().getView(), R.id.title_latlon).contains("27.7172"));
        assertEquals("Radius: " + radius + " Miles", text(alerts().getView(), R.id.title_rad));
        // The same bitmap object taken from the picker becomes the background of the alerts
        // content.
        assertSame(picture, ((BitmapDrawable) alerts().getView().findViewById(R.id.layout_content).getBackground()).getBitmap());
    }

    @Test
    public void the_radius_bar_spans_one_to_thirty_miles() {
        fragment_map picker = open_map();
        SeekBar seek = (SeekBar) picker.getView().findViewById(R.id.set_radius);
        // The bar starts at 0, which is the 1 mile minimum.
        assertEquals(0, seek.getProgress());
        seek.setProgress(100);
        // 1 + 29 * 100 / 100 = 30 miles at the top of the bar.
        assertEquals(30.0, picker.get_radius(), 1e-9);
        seek.setProgress(50);
        // 1 + 29 * 50 / 100 = 15.5 miles at the middle.
        assertEquals(15.5, picker.get_radius(), 1e-9);
    }

    void list_three_alerts() throws Exception {
        post_alert("someone", "First", 4, latitude, longitude);
        post_alert("someone", "Second", 26, latitude + 0.001, longitude);
        // Three nearby alerts of categories 4, 26 and 6, listed in the order they were posted.
        post_alert("someone", "Third", 6, latitude, longitude + 0.001);
        set_device_location(latitude, longitude);
        launch();
        await_summary("Found 3 events");
    }

    @Test
    public void details_show_one_alert_and_back_returns_scrolled_to_its_row() throws Exception {
        list_three_alerts();
        View second = rows().getChildAt(1);
        assertEquals("Second", text(second, R.id.txt_title));
        // view_details opens the details screen for this row's alert.
        assertTrue(second.findViewById(R.id.view_details).performClick());
        settle(50);
        View details = MainActivity.bundle._activity_details.getView();
        assertTrue(MainActivity.bundle._activity_details.isResumed());
        assertEquals("Second", text(details, R.id.txt_title));
        assertEquals("Second here", text(details, R.id.txt_content));
        assertTrue(text(details, R.id.txt_duration).matches("Posted [01] minute.*"));
        assertTrue(text(details, R.id.txt_expiration).startsWith("Expires in "));
        // Category 26 reads "compromised bridge".
        assertEquals("compromised bridge", text(details, R.id.txt_category));
        // The details map shows only this alert, at its own position and with its category hue.
        GoogleMap map = map(R.id.sec_map);
        assertEquals(1, map.markers.size());
        assert_at(map.markers.get(0), latitude + 0.001, longitude);
        assertEquals((float) utilities.get_hue_for_category(26), map.markers.get(0).icon.hue, 1e-3);

        back(controller.get());
        // The alerts screen rebuilds its rows after Back, so the test waits for all three rows.
        await(() -> alerts().isResumed() && rows().getChildCount() == 3);
        settle(100);
        ScrollView scroll = (ScrollView) alerts().getView().findViewById(R.id.scroll_view_events);
        // A row below the top guarantees that the scroll check below is not trivially 0.
        assertTrue(rows().getChildAt(1).getTop() > 0);
        // Back scrolls the list so the row whose details were opened sits at the top.
        assertEquals(rows().getChildAt(1).getTop(), scroll.getScrollY());
    }

    @Test
    public void the_alerts_screen_comes_back_from_its_saved_state_without_a_fetch() throws Exception {
        list_three_alerts();
        String place = text(alerts().getView(), R.id.title_latlon);
        // Leaving the alerts screen writes its list, place and radius under "save_data".
        click(alerts(), R.id.navigate_to_post);
        JSONObject saved = new JSONObject(controller.get().getSharedPreferences("com.android.linqs",
                Context.MODE_PRIVATE).getString("save_data", null));
        assertEquals(3, saved.getJSONArray("alert_data").length());
        assertEquals(latitude, saved.getDouble("latitude"), 1e-9);
        // The default radius is 1 mile when no place was picked.
        assertEquals(1.0, saved.getDouble("radius"), 1e-9);

        // Posted while away, so a fetch on return would list four events.
        post_alert("someone", "Fourth", 4, latitude, longitude);
        click(MainActivity.bundle._post, R.id.navigate_to_alerts);
        settle(1000);
        assertTrue(alerts().isResumed());
        // Still three events, so the screen was rebuilt from saved data without a new fetch.
        assertEquals("Found 3 events", text(alerts().getView(), R.id.summary));
        assertEquals(3, rows().getChildCount());
        assertEquals(place, text(alerts().getView(), R.id.title_latlon));
        assertEquals("Radius: 1.0 Miles", text(alerts().getView(), R.id.title_rad));

        // the process is killed in the background and the activity restored with its saved state
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        // MainActivity.bundle is static and survives in the test JVM, so it is replaced by hand,
        // as a fresh process would start.
        MainActivity.bundle = new object_bundle();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        await_summary("Found 3 events");
        // The restored activity reconnects its location client.
        assertTrue(MainActivity.bundle._location_client.isConnected());
    }
}
