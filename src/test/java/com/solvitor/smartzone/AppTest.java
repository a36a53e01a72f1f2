/*
 * Base class for the screen tests. It holds the seed account constants, helpers that start screens
 * and act on views, and waitFor, which every asynchronous step goes through. After each test,
 * endScreens tears down whatever the test opened, using the SCREENS list TestZoneApp keeps. It
 * also closes DataManager, so the singleton starts each test without leftover loads.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvitor.smartzone.activity.SelectHouseActivity;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import zoneserver.ZoneServer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: running the main looper until the stand-in's reply has arrived. */
public abstract class AppTest {
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "123456";
    /**
     * The house id logIn chooses; it has to be one of the phone's houses in the seed.
     */
    public static final String HOUSE = "GD0001A0502";

    /**
     * Ends the screens and the data loads the test left, so that none of them goes on talking to
     * the next test's app.
     */
    @After
    public void endScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A copy is iterated so that SCREENS can change while the screens are destroyed.
        for (Activity screen : new ArrayList<>(TestZoneApp.SCREENS)) {
            screen.finish();
            // finish only marks the screen; callActivityOnDestroy runs its onDestroy now.
            instrumentation.callActivityOnDestroy(screen);
        }
        TestZoneApp.SCREENS.clear();
        DataManager.getInstance().close();
    }

    /**
     * Runs the main looper, its clock going with the real one, and waits for the io threads, until
     * the condition holds (10 s at most).
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because the replies arrive from other threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round advances the main looper by 20 ms and runs whatever is due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so a condition that turns true on the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives background threads real time to post their results to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until a toast shows, and answers its text. */
    public static String waitForToast() {
        // Any toast satisfies this, including one shown earlier in the test; clickToast in
        // AccountJobsTest counts toasts to avoid that.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the activity starts another one, and answers that one's class name. */
    public static String waitForNext(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Unlike the peek in the wait, getNextStartedActivity consumes the intent.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Activates the resident's phone and logs it in, with the requests and prefs the activation
     * and login screens use, waits until DataManager has loaded the houses and, none being chosen
     * yet, opens SelectHouseActivity, and there chooses the seed's first house.
     */
    public static void logIn() {
        Context ctx = RuntimeEnvironment.getApplication();
        RemoteApi api = ZoneApp.getInstance().getRemoteApi();
        // toBlocking().first() blocks this thread for each reply, so the code, activation and
        // login requests run strictly in that order.
        api.postRequest(RequestBuilder.buildVerifyCodeParams(PHONE)).toBlocking().first();
        String code = ZoneServer.lastSms(PHONE).replaceAll("\\D", "");
        RemoteApi.Response active = api.postRequest(RequestBuilder.buildActivateParams(PHONE, PASSWORD, code)).toBlocking().first();
        RemoteApi.Response login = api.postRequest(RequestBuilder.buildLoginParams(
                ResponseParser.getSessionId(active), PHONE, PASSWORD)).toBlocking().first();
        AccountPrefs.login(ctx, PHONE, PASSWORD, ResponseParser.getSessionId(login));
        // The screen is started from the application context, so the check looks at ZoneApp's
        // shadow, not at an activity.
        waitFor(() -> shadowOf(ZoneApp.getInstance()).peekNextStartedActivity() != null);
        assertEquals(SelectHouseActivity.class.getName(),
                shadowOf(ZoneApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
        // HOUSE is chosen directly on DataManager, without running the selection screen.
        DataManager.getInstance().setCurrentHouse(HOUSE);
    }

    /** Creates, starts and resumes the screen with the intent (null: none), as the system does. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs only what the click posted to the main looper; replies from other threads still
        // need waitFor.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the text directly; no key events or focus changes are sent.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
