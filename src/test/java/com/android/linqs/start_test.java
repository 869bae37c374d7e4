package com.android.linqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.fragments.fragment_activity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// jobs 1, 2, 3 and 12: start, location client, getting started, screen changes
@RunWith(RobolectricTestRunner.class)
public class start_test {

    ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void start_seeds_origin_once_and_shows_alerts_after_loading() {
        controller = host.launch();
        String origin = MainActivity.bundle._origin;
        assertEquals(36, origin.length());
        assertEquals(origin, controller.get().getSharedPreferences("com.android.linqs", Context.MODE_PRIVATE)
                .getString("origin", null));
        assertFalse(controller.get().findViewById(R.id.content_loading).isShown());
        assertTrue(controller.get().findViewById(R.id.content_flipper).isShown());

        controller.pause().stop().destroy();
        controller = host.launch();
        assertEquals(origin, MainActivity.bundle._origin);
    }

    @Test
    public void location_client_follows_start_and_stop_and_feeds_the_map() {
        host.set_device_location(18.5, -72.3);
        controller = host.launch();
        assertTrue(MainActivity.bundle._location_client.isConnected());
        LatLng location = MainActivity.bundle._map.get_location();
        assertEquals(18.5, location.latitude, 1e-9);
        assertEquals(-72.3, location.longitude, 1e-9);

        controller.pause().stop();
        assertFalse(MainActivity.bundle._location_client.isConnected());
        controller.start().resume();
        host.settle(50);
        assertTrue(MainActivity.bundle._location_client.isConnected());
    }

    @Test
    public void getting_started_flips_to_the_map_and_back_returns() {
        controller = host.launch();
        fragment_activity alerts = MainActivity.bundle._activity;
        assertTrue(host.shown(alerts, R.id.layout_getting_started));
        assertFalse(host.shown(alerts, R.id.layout_content));

        host.click(alerts, R.id.get_started_navigate_to_map);
        assertTrue(MainActivity.bundle._map.isResumed());
        assertNotNull(MainActivity.bundle._map.getView().findViewById(R.id.set_radius));
        assertEquals(1, controller.get().getFragmentManager().getBackStackEntryCount());

        host.back(controller.get());
        assertEquals(0, controller.get().getFragmentManager().getBackStackEntryCount());
        assertTrue(alerts.isResumed());
        assertSame(alerts, controller.get().getFragmentManager().findFragmentById(R.id.content_flipper));
        assertTrue(host.shown(alerts, R.id.get_started_navigate_to_map));
    }
}
