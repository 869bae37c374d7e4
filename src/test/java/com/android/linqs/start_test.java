/*
 * Covers launch and screen changes: the origin id is created once and stored in shared
 * preferences, the location client connects and disconnects with start and stop, the getting
 * started panel shows until a place is chosen, and Back from the map returns to the same alerts
 * fragment.
 */
package com.android.linqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.fragments.fragment_activity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

// jobs 1, 2, 3 and 12: start, location client, getting started, screen changes
public class start_test extends host {

    @Test
    public void start_seeds_origin_once_and_shows_alerts_after_loading() {
        launch();
        String origin = MainActivity.bundle._origin;
        // The origin is 36 characters long and is saved under "origin" in the app's preferences.
        assertEquals(36, origin.length());
        assertEquals(origin, controller.get().getSharedPreferences("com.android.linqs", Context.MODE_PRIVATE)
                .getString("origin", null));
        // Once launch returns, the loading view is hidden and the content is shown.
        assertFalse(controller.get().findViewById(R.id.content_loading).isShown());
        assertTrue(controller.get().findViewById(R.id.content_flipper).isShown());

        controller.pause().stop().destroy();
        launch();
        // The second launch reads the stored origin instead of creating a new one.
        assertEquals(origin, MainActivity.bundle._origin);
    }

    @Test
    public void location_client_follows_start_and_stop_and_feeds_the_map() {
        set_device_location(18.5, -72.3);
        launch();
        assertTrue(MainActivity.bundle._location_client.isConnected());
        // The map fragment reports the device location that set_device_location gave.
        LatLng location = MainActivity.bundle._map.get_location();
        assertEquals(18.5, location.latitude, 1e-9);
        assertEquals(-72.3, location.longitude, 1e-9);

        // Stopping the activity disconnects the location client; starting it again reconnects.
        controller.pause().stop();
        assertFalse(MainActivity.bundle._location_client.isConnected());
        controller.start().resume();
        settle(50);
        assertTrue(MainActivity.bundle._location_client.isConnected());
    }

    @Test
    public void getting_started_flips_to_the_map_and_back_returns() {
        launch();
        fragment_activity alerts = MainActivity.bundle._activity;
        // Before any place is chosen, the getting started panel shows instead of the content.
        assertTrue(shown(alerts, R.id.layout_getting_started));
        assertFalse(shown(alerts, R.id.layout_content));

        click(alerts, R.id.get_started_navigate_to_map);
        assertTrue(MainActivity.bundle._map.isResumed());
        assertNotNull(MainActivity.bundle._map.getView().findViewById(R.id.set_radius));
        // Opening the map adds one back stack entry, which Back then pops.
        assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());

        back(controller.get());
        assertEquals(0, controller.get().getFragmentManager().getBackStackEntryCount());
        assertTrue(alerts.isResumed());
        // The same fragment instance is back in content_flipper, not a new one.
        assertSame(alerts, controller.get().getFragmentManager().findFragmentById(R.id.content_flipper));
        assertTrue(shown(alerts, R.id.get_started_navigate_to_map));
    }
}
