/*
 * Before ZoneApp sets itself up, onCreate picks the server URL: the smartzone.server property if
 * it is set, otherwise a fresh ZoneServer that replaces the one a previous app instance left in
 * the static field. It publishes the URL in the smartzone.api_url and smartzone.upload_url
 * properties, nulls the DataManager and LocalBroadcastManager singletons by reflection, and then
 * runs ZoneApp's own onCreate. From then on every activity created and not yet destroyed is held
 * in SCREENS.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solvitor.smartzone.data.DataManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import zoneserver.ZoneServer;

/**
 * The app as the tests run it: ZoneApp pointed at the backend stand-in. Unless -Dsmartzone.server
 * names a running one, each test gets a fresh stand-in of its own, started in-process.
 */
public class TestZoneApp extends ZoneApp {
    private static ZoneServer server;
    /** The screens not destroyed yet: the test ends them, as the system would end the process. */
    static final List<Activity> SCREENS = new ArrayList<>();

    @Override
    public void onCreate() {
        String url = System.getProperty("smartzone.server");
        if (url == null) {
            // server is static, so it outlives each app instance; the last test's server is
            // stopped before a new one starts.
            if (server != null) {
                server.stop();
            }
            try {
                server = ZoneServer.start(0);
            } catch (java.io.IOException e) {
                // onCreate cannot throw a checked exception, so a failed start is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
            url = server.url();
        }
        System.setProperty("smartzone.api_url", url);
        // Both properties are set before super.onCreate runs.
        System.setProperty("smartzone.upload_url", url + "/pic_upload.php");
        // as in a new process: no DataManager, and no receivers, of the last test's app
        forget(DataManager.class, "instance");
        forget(LocalBroadcastManager.class, "mInstance");
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                SCREENS.add(activity);
            }

            public void onActivityDestroyed(Activity activity) {
                SCREENS.remove(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }

    /**
     * Sets a static field to null by name; a null target in field.set works only for static
     * fields. A missing or renamed field throws, so the test fails instead of keeping the old
     * instance.
     */
    private static void forget(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
