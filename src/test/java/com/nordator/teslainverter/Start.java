package com.nordator.teslainverter;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app as a user does (README: the start command): the launcher activity, then each
 * screen the app asks for, printing every screen it reaches with the texts it shows. Not part of
 * the default test run; -Dstart.seconds sets how long it runs (default 10).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppHost.install();
        Activity screen = AppHost.launch();
        List<String> shown = null;
        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 10);
        while (System.currentTimeMillis() < end) {
            AppHost.run(100);
            Activity next = AppHost.next();
            if (next != null) {
                screen = next;
                shown = null;
            }
            List<String> texts = AppHost.texts(screen);
            if (!texts.equals(shown)) {
                System.out.println("screen: " + screen.getClass().getSimpleName() + " " + texts);
                shown = texts;
            }
        }
    }
}
