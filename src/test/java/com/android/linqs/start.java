package com.android.linqs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.notification_server;

// The start command's launcher (not part of the test run): starts the notification server
// replacement, opens MainActivity in its host, and prints what the alerts screen shows.
@RunWith(RobolectricTestRunner.class)
public class start {

    @Test
    public void run() throws Exception {
        notification_server server = host.serve(null);
        System.out.println("backend: " + defaults.server_name);
        host.launch();
        host.settle(1000);
        System.out.println("== alerts screen ==");
        print(MainActivity.bundle._activity.getView());
        server.stop();
    }

    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView)
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
