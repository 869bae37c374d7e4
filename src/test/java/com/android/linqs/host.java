/*
 * Base class for the behaviour tests. Before each test, serve starts a fresh notification server
 * and points defaults.server_name at it; after each test, close tears down the activity and the
 * server. Helpers either act as another phone by sending HTTP straight to the server (request,
 * post_alert) or act on the running app and then idle the main looper in real time (await, settle,
 * click, back). Helpers that read MainActivity.bundle need launch to have run first.
 */
package com.android.linqs;

import static org.junit.Assert.assertNotNull;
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.fragments.fragment_activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.notification_server;

// Drives the app in its host as a person would: the app's real timers and requests run against
// the notification server replacement, and the main looper is idled until what is awaited shows.
@RunWith(RobolectricTestRunner.class)
public abstract class host {

    /**
     * This stays null until launch, which is why close checks it.
     */
    public ActivityController<MainActivity> controller;
    public notification_server server;

    @Before
    public void serve() throws Exception {
        // The default server has no waiting broadcast message.
        serve(null);
    }

    @After
    public void close() {
        // A test that never launched has no activity to tear down.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    public void serve(JSONObject message) throws Exception {
        // The old server is stopped first, so only one server runs during a test.
        if (server != null) server.stop();
        server = new notification_server(message);
        // The app's backend name is set to this server's URL.
        defaults.server_name = server.url();
    }

    public MainActivity launch() {
        // setup takes the activity to resumed, but the alerts fragment may resume later, so launch
        // waits for it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> MainActivity.bundle._activity.isResumed());
        return controller.get();
    }

    // a backend request as any phone makes it; returns the reply, or null on another status than 200
    public JSONArray request(String command, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        // The payload is sent as a JSON string inside the outer object, so it is encoded twice.
        out.write(new JSONObject().put("command", command).put("payload", payload.toString())
                .toString().getBytes("UTF-8"));
        out.close();
        // A status other than 200 returns null instead of reading an error body.
        if (connection.getResponseCode() != 200) return null;
        // With "\A" as the delimiter, next() reads the whole reply as one token.
        return new JSONArray(new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    // another person's phone posting an alert
    public void post_alert(String origin, String title, int category, double latitude, double longitude)
            throws Exception {
        // assertNotNull fails the test when the server answers with a status other than 200.
        assertNotNull(request("submit_alert", new JSONObject().put("origin", origin).put("title", title)
                .put("content", title + " here").put("ttl", 3600).put("category", category)
                .put("latitude", latitude).put("longitude", longitude)));
    }

    // the device's last known location, as the location service would report it
    public static void set_device_location(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted first so the app can read the location at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The timestamp is set to now so the location looks current.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    fragment_activity alerts() { return MainActivity.bundle._activity; }

    ViewGroup rows() { return (ViewGroup) alerts().getView().findViewById(R.id.container); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    void await_summary(String summary) {
        // The fragment's view can still be null before it is created, so that is checked first.
        await(() -> alerts().getView() != null && summary.equals(text(alerts().getView(), R.id.summary)));
    }

    // idles the main looper, with real time passing for the app's timers and requests, until done
    public static void await(Callable<Boolean> done) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                // Runs every main-thread task that is due, including request replies and timer
                // callbacks.
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) return;
                // Real time passes between checks, so the app's background work and delays can
                // move forward.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test instead of being retried.
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting");
    }

    public static void settle(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // An interrupt ends the wait early instead of failing the test.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    public static boolean shown(Fragment fragment, int id) {
        // A fragment with no view counts as not shown.
        View view = fragment.getView() == null ? null : fragment.getView().findViewById(id);
        return view != null && view.isShown();
    }

    public static void click(Fragment fragment, int id) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(fragment.getView().findViewById(id).performClick());
        settle(50);
    }

    // what Back does in the framework (Robolectric's shadow of onBackPressed only finishes)
    public static void back(Activity activity) {
        // popBackStackImmediate returns false on an empty back stack, which fails the test.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        settle(50);
    }
}
