package com.solvitor.smartzone;

import zoneserver.ZoneServer;

/**
 * The app as the tests run it: ZoneApp pointed at the backend stand-in. Unless -Dsmartzone.server
 * names a running one, each test gets a fresh stand-in of its own, started in-process.
 */
public class TestZoneApp extends ZoneApp {
    private static ZoneServer server;

    @Override
    public void onCreate() {
        String url = System.getProperty("smartzone.server");
        if (url == null) {
            if (server != null) {
                server.stop();
            }
            try {
                server = ZoneServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            url = server.url();
        }
        System.setProperty("smartzone.api_url", url);
        System.setProperty("smartzone.upload_url", url + "/pic_upload.php");
        super.onCreate();
    }
}
