package com.android.linqs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.notification_server;

// Drives the app in its host as a person would: the app's real timers and requests run, and the
// main looper is idled until what is awaited shows.
public class host {

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> MainActivity.bundle._activity.isResumed());
        return controller;
    }

    // the device's last known location, as the location service would report it
    public static void set_device_location(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    public static notification_server serve(JSONObject message) throws Exception {
        notification_server server = new notification_server(message);
        defaults.server_name = server.url();
        return server;
    }

    // idles the main looper, with real time passing for the app's timers and requests, until done
    public static void await(Callable<Boolean> done) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting");
    }

    public static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    public static boolean shown(Fragment fragment, int id) {
        View view = fragment.getView() == null ? null : fragment.getView().findViewById(id);
        return view != null && view.isShown();
    }

    public static void click(Fragment fragment, int id) {
        assertTrue(fragment.getView().findViewById(id).performClick());
        settle(50);
    }

    // what Back does in the framework (Robolectric's shadow of onBackPressed only finishes)
    public static void back(Activity activity) {
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        settle(50);
    }

    // another person's phone posting an alert straight to the backend
    public static void post_alert(String url, String origin, String title, int category,
            double latitude, double longitude) throws Exception {
        JSONObject payload = new JSONObject().put("origin", origin).put("title", title)
                .put("content", title + " here").put("ttl", 3600).put("category", category)
                .put("latitude", latitude).put("longitude", longitude);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(new JSONObject().put("command", "submit_alert").put("payload", payload.toString())
                .toString().getBytes("UTF-8"));
        out.close();
        assertTrue(connection.getResponseCode() == 200);
    }
}
