package com.android.linqs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// The start command's launcher (not part of the test run): starts the notification server
// replacement, opens MainActivity in its host, and prints what the alerts screen shows.
public class start extends host {

    @Test
    public void run() throws Exception {
        System.out.println("backend: " + defaults.server_name);
        launch();
        settle(1000);
        System.out.println("== alerts screen ==");
        print(MainActivity.bundle._activity.getView());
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
