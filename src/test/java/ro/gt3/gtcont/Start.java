package ro.gt3.gtcont;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start (README): launches MainActivity against the server stand-in and prints the screen it reaches. */
public class Start extends AppTestBase {
    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A MainActivity that finishes during setup has moved on, so print the LoginActivity
        // screen it leads to.
        if (screen.isFinishing()) screen = follow(screen, LoginActivity.class);
        System.out.println(screenText(screen.getWindow().getDecorView()));
    }
}
