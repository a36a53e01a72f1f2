/*
 * Launches SplashActivity twice, once logged out and once after logIn, and checks which activity
 * it starts next, compared by fully qualified class name.
 */
package com.solvitor.smartzone;

import com.solvitor.smartzone.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The start: the launcher activity against the backend stand-in, printing the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launchShowsLoginWhenLoggedOut() {
        SplashActivity splash = start(SplashActivity.class, null);
        String next = waitForNext(splash);
        System.out.println("smartzone shows: " + next);
        assertEquals("com.solvitor.smartzone.activity.LoginActivity", next);
    }

    @Test
    public void launchShowsHomeWhenLoggedIn() {
        // Logging in before the splash is created is the only difference from the test above, and
        // it changes the next screen.
        logIn();
        SplashActivity splash = start(SplashActivity.class, null);
        assertEquals("com.solvitor.smartzone.activity.HomeActivity", waitForNext(splash));
    }
}
