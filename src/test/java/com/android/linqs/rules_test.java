/*
 * Checks rules from utilities and custom_draw directly, without launching the app: category hues
 * taken from their colours, the fallback for a category past the 50-entry list, the elapsed and
 * expiry strings, and the blur.
 */
package com.android.linqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.utility.custom_draw;
import com.android.utility.utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

// the rules the screens rest on: category colours and hues, unknown categories, time strings, blur
@RunWith(RobolectricTestRunner.class)
public class rules_test {

    @Test
    public void a_category_hue_follows_its_colour_in_every_sector() {
        // One category per hue sector; black has no hue and gives 0.
        assertEquals(0, utilities.get_hue_for_category(18), 1e-9);    // looting, 0xCC0000
        assertEquals(60, utilities.get_hue_for_category(36), 1e-9);   // shelter, 0xFFFF00
        assertEquals(240, utilities.get_hue_for_category(28), 1e-9);  // floods, 0x000066
        assertEquals(288, utilities.get_hue_for_category(9), 1e-9);   // fuel shortage, 0xCC00FF
        assertEquals(300, utilities.get_hue_for_category(21), 1e-9);  // riot, 0xFF00FF
        assertEquals(0, utilities.get_hue_for_category(17), 1e-9);    // deaths, black
    }

    @Test
    public void an_unknown_category_is_uncategorized_and_white() {
        // There are 50 names, indexes 0 to 49, so 50 is the first out-of-range category.
        assertEquals(50, utilities.get_category_listing_string().length);
        assertEquals("force of nature crowdsourced", utilities.get_category_string(49));
        assertEquals("Uncategorized", utilities.get_category_string(50));
        assertEquals(0xFFFFFFFF, utilities.get_color_for_category(50));
        assertEquals(0, utilities.get_hue_for_category(50), 1e-9);
    }

    String elapsed(long minutes_ago) {
        TextView view = text_view();
        // The view carries id 1 inside a parent, and that parent plus id 1 is passed in so the
        // text can be looked up.
        utilities.set_elapsed_time_as_string((android.view.View) view.getParent(), 1,
                new Date(System.currentTimeMillis() - minutes_ago * 60000));
        return view.getText().toString();
    }

    String expiry(long seconds_ago, int ttl) {
        TextView view = text_view();
        // The post time is seconds_ago seconds back, and ttl is the lifetime in seconds.
        utilities.set_ttl_time_as_string((android.view.View) view.getParent(), 1,
                new Date(System.currentTimeMillis() - seconds_ago * 1000), ttl);
        return view.getText().toString();
    }

    TextView text_view() {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView view = new TextView(root.getContext());
        view.setId(1);
        root.addView(view);
        return view;
    }

    @Test
    public void age_and_expiry_read_in_minutes_then_whole_hours() {
        assertEquals("Posted 5 minute(s) ago...", elapsed(5));
        // 150 minutes gives 2 hours, whole hours rounded down.
        assertEquals("Posted 2 hour(s) ago...", elapsed(150));
        // 1800 - 600 = 1200 s left, which is 20 minutes.
        assertEquals("Expires in 20 minute(s).", expiry(600, 1800));
        // 10800 - 600 = 10200 s left, about 170 minutes, which reads as 2 whole hours.
        assertEquals("Expires in 2 hour(s).", expiry(600, 10800));
        // 7200 s have passed against a ttl of 3600, so the post is past its lifetime.
        assertEquals("Expired", expiry(7200, 3600));
    }

    @Test
    public void blur_softens_an_edge_and_keeps_flat_colour() {
        Bitmap source = Bitmap.createBitmap(40, 3, Bitmap.Config.ARGB_8888);
        // A 40 by 3 image whose left 20 columns are black and right 20 are white.
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 3; y++)
                source.setPixel(x, y, x < 20 ? 0xFF000000 : 0xFFFFFFFF);
        // blur never reads the view, so null is passed.
        Bitmap out = custom_draw.blur(null, source);
        // With radius 8, column 0 averages columns 0 to 8, all black, and column 39 averages 31 to
        // 39, all white.
        assertEquals(0xFF000000, out.getPixel(0, 1));
        assertEquals(0xFFFFFFFF, out.getPixel(39, 1));
        // Column 19 averages 11 to 27: 9 black and 8 white, so blue = 8 * 255 / 17 = 120; the
        // vertical pass over three equal rows keeps it.
        int edge = out.getPixel(19, 1) & 0xff;
        assertTrue(edge > 0 && edge < 255);
        // blur writes into a new bitmap, so the source pixels stay unchanged.
        assertEquals(0xFF000000, source.getPixel(19, 1));
    }
}
