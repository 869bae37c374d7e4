/*
 * Drives the alerts screen as a user would: each test seeds the server with other phones' alerts
 * through post_alert, sets the device location, launches MainActivity and waits on the summary
 * line or a toast. It then checks the rows, the map markers, and the server's own copy of the data
 * read back through alerts_here. The posting tests share open_post and confirm, which step through
 * the post screen and the location warning dialog. The broadcast test swaps in a server that
 * already holds a waiting message before launch.
 */
package com.android.linqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.fragments.fragment_post;
import com.android.utility.utilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// jobs 5, 7, 8, 9 and 10: the alerts list, votes, deletion, posting and broadcast messages
public class alerts_test extends host {

    /**
     * The device is placed here in every test except the broadcast one; nearby alerts are posted
     * within 0.001 degrees of this point.
     */
    static final double latitude = 18.5944, longitude = -72.3074;

    /**
     * Only the text of the most recent toast is compared, polled through await until it matches or
     * the 15 second limit runs out.
     */
    void await_toast(String toast) {
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    // the row of the alert with this title
    View row(String title) {
        // rows() is read again on every pass instead of being kept, so the scan sees the list as
        // it is now, after any refresh.
        for (int i = 0; i < rows().getChildCount(); i++)
            if (text(rows().getChildAt(i), R.id.txt_title).equals(title)) return rows().getChildAt(i);
        // Fails the test instead of returning null, so a missing or deleted alert shows up at the
        // lookup itself.
        throw new AssertionError("no row " + title);
    }

    /**
     * Asks the server directly, as another phone would, for alerts at the device place with
     * accuracy 1 and categories 0 to 9. This checks what the server stored independently of what
     * the screen shows.
     */
    JSONArray alerts_here() throws Exception {
        return request("get_alerts", new JSONObject().put("accuracy", 1).put("latitude", latitude)
                .put("longitude", longitude).put("categories", new JSONArray("[0,1,2,3,4,5,6,7,8,9]")));
    }

    @Test
    public void alerts_around_the_place_are_listed_marked_and_refreshed() throws Exception {
        // Two alerts within 0.001 degrees of the device and one far from it, so the first fetch
        // must list exactly 2.
        post_alert("someone", "Fire on the hill", 4, latitude + 0.001, longitude);
        post_alert("someone", "Bridge down", 26, latitude, longitude - 0.001);
        post_alert("someone", "Far away", 4, 27.7172, 85.3240);
        set_device_location(latitude, longitude);
        launch();
        await_summary("Found 2 events");

        View fire = row("Fire on the hill");
        // post_alert builds the content as the title plus " here"; credibility starts at 0 because
        // nobody has voted yet.
        assertEquals("Fire on the hill here", text(fire, R.id.txt_content));
        assertEquals("0", text(fire, R.id.txt_credibility));
        assertEquals("fire", text(fire, R.id.txt_category));
        assertEquals(0xFFDAFF9B, ((ColorDrawable) fire.findViewById(R.id.txt_category).getBackground()).getColor());
        // Accepts 0 or 1 minute, since a minute boundary may pass between posting and rendering.
        assertTrue(text(fire, R.id.txt_duration).matches("Posted [01] minute.*"));
        GoogleMap map = ((MapFragment) controller.get().getFragmentManager().findFragmentById(R.id.map_activity)).getMap();
        // One marker per listed alert, so the far alert gets no marker either.
        assertEquals(2, map.markers.size());
        // Marker 0 is the fire alert, which was posted first; its hue is compared as a float with
        // a small tolerance.
        assertEquals((float) utilities.get_hue_for_category(4), map.markers.get(0).icon.hue, 1e-3);
        assertEquals("Fire on the hill here", map.markers.get(0).title);

        // This alert is posted after launch, so it reaches the list and the map only after the
        // refresh button is pressed.
        post_alert("someone", "Water shortage", 6, latitude, longitude);
        click(alerts(), R.id.refresh);
        await_summary("Found 3 events");
        assertEquals(3, map.markers.size());
    }

    @Test
    public void no_alerts_and_a_failing_backend_each_give_their_toast() {
        set_device_location(latitude, longitude);
        launch();
        // With an empty server the first fetch ends in this toast, and the summary still reads 0
        // events.
        await_toast("No events found...");
        assertEquals("Found 0 events", text(alerts().getView(), R.id.summary));

        // Once the server is stopped, the next refresh request fails and the app reports it with
        // its backend toast.
        server.stop();
        click(alerts(), R.id.refresh);
        await_toast("Unable to commmunicate with backend...");
    }

    @Test
    public void another_origins_alert_takes_one_vote() throws Exception {
        post_alert("someone", "Fire on the hill", 4, latitude, longitude);
        set_device_location(latitude, longitude);
        launch();
        await_summary("Found 1 events");
        View fire = row("Fire on the hill");
        // The alert's origin is "someone", not this device's origin, so delete is hidden and
        // voting is offered.
        assertEquals(View.GONE, fire.findViewById(R.id.delete).getVisibility());

        assertTrue(fire.findViewById(R.id.upvote).performClick());
        await_toast("Your vote has been submitted successfully");
        // The row is looked up again because the list is rebuilt once the vote is accepted and the
        // count reads 1.
        await(() -> text(row("Fire on the hill"), R.id.txt_credibility).equals("1"));

        // A second vote on the same alert, even a downvote, is refused by the app with this toast.
        assertTrue(row("Fire on the hill").findViewById(R.id.downvote).performClick());
        await_toast("Your vote will not be submitted as you have already submitted a vote for this message previously");
        // The server still counts one vote, so the refused vote never reached it.
        assertEquals(1, alerts_here().getJSONObject(0).getInt("votes"));
    }

    @Test
    public void an_own_alert_can_be_deleted_and_not_voted_on() throws Exception {
        set_device_location(latitude, longitude);
        launch();
        // Posted after launch, because MainActivity.bundle._origin is read only once the activity
        // has started.
        post_alert(MainActivity.bundle._origin, "My shelter", 36, latitude, longitude);
        post_alert("someone", "Fire on the hill", 4, latitude, longitude);
        // Both alerts were posted after the first fetch, so a refresh is needed before they are
        // listed.
        click(alerts(), R.id.refresh);
        await_summary("Found 2 events");
        View mine = row("My shelter");
        // For an alert from this device's own origin, the vote buttons are hidden and delete is
        // shown instead.
        assertEquals(View.GONE, mine.findViewById(R.id.upvote).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.downvote).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.delete).getVisibility());

        assertTrue(mine.findViewById(R.id.delete).performClick());
        // Deleting removes the row from the list, and the server then holds only the other alert.
        await_summary("Found 1 events");
        row("Fire on the hill");
        assertEquals(1, alerts_here().length());
    }

    // the confirm dialog's Yes; the alerts screen then lists the new alert: returns what was sent
    JSONObject confirm(String title, String category) throws Exception {
        // After submit, the latest dialog is the warning that the post carries the current
        // location.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please post responsibily. This post will be tagged with your current location!",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await_toast("Successfully submitted post!");
        // These tests start with an empty server, so the new post is the only listed event.
        await_summary("Found 1 events");
        assertEquals(category, text(row(title), R.id.txt_category));
        // The server holds only the post just sent, so index 0 is what the app submitted.
        return alerts_here().getJSONObject(0);
    }

    fragment_post open_post() {
        set_device_location(latitude, longitude);
        launch();
        // Waiting for the first fetch to finish keeps its result from landing after the screen has
        // changed.
        await_summary("Found 0 events");
        click(alerts(), R.id.navigate_to_post);
        assertTrue(MainActivity.bundle._post.isResumed());
        return MainActivity.bundle._post;
    }

    @Test
    public void i_am_safe_posts_at_the_device_location_and_shows_on_the_list() throws Exception {
        fragment_post post = open_post();

        // button_yes sends the quick post straight to the confirm dialog, without filling in the
        // form.
        click(post, R.id.button_yes);
        // The quick post has no title, so its row is found under the empty title.
        JSONObject sent = confirm("", "safe");
        assertEquals(0, sent.getInt("category"));
        // The quick post always goes out as category 0, with ttl 43200, fixed content and the
        // exact device location.
        assertEquals(43200, sent.getInt("ttl"));
        assertEquals("I am safe...", sent.getString("content"));
        assertEquals(longitude, sent.getDouble("longitude"), 1e-9);
    }

    @Test
    public void the_full_form_posts_the_chosen_category_and_ttl() throws Exception {
        fragment_post post = open_post();
        // Answering no hides the quick buttons and reveals the full form.
        click(post, R.id.button_no);
        assertTrue(shown(post, R.id.container_checkboxes));
        assertTrue(!shown(post, R.id.container_buttons));
        ((Spinner) post.getView().findViewById(R.id.list_categories)).setSelection(4);
        ((Spinner) post.getView().findViewById(R.id.list_ttl)).setSelection(1);
        ((EditText) post.getView().findViewById(R.id.title)).setText("Fire");
        ((EditText) post.getView().findViewById(R.id.content)).setText("Smoke on 5th street, आगो");
        settle(50);
        // The form values must survive this pause and resume, because submit reads them
        // afterwards.
        controller.pause().stop().start().resume();  // the user leaves the app and returns
        settle(50);

        click(post, R.id.submit);
        // Spinner position 4 maps to category 4 ("fire") and ttl position 1 maps to 3600 seconds.
        JSONObject sent = confirm("Fire", "fire");
        assertEquals(4, sent.getInt("category"));
        assertEquals(3600, sent.getInt("ttl"));
        assertEquals("Smoke on 5th street, आगो", sent.getString("content"));
    }

    @Test
    public void posting_without_a_location_sends_nothing() throws Exception {
        fragment_post post = open_post();
        // The location is removed only after the post screen is open, so the failure happens at
        // submit time.
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        click(post, R.id.button_yes);
        // The toast is checked at once, because click already idled the looper for 50 ms.
        assertEquals("Unable to submit post, Invalid Location! please enable GPS", ShadowToast.getTextOfLatestToast());
        // No confirm dialog appears and the server stays empty, so nothing was sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, alerts_here().length());
    }

    @Test
    public void a_waiting_broadcast_message_shows_once() throws Exception {
        // Replaces the server that @Before started with one that already holds a waiting message.
        serve(new JSONObject().put("title", "Evacuate").put("content", "Go to the stadium"));
        launch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Evacuate", shadowOf(dialog).getTitle().toString());
        assertEquals("Go to the stadium", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog log is cleared so that any later dialog would be seen as a second showing.
        ShadowAlertDialog.reset();
        // Runs 6 s of real time with the looper idled, giving the app's timers a chance to poll
        // again.
        settle(6000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
