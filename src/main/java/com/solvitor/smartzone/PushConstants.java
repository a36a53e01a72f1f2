/*
 * Holds the permission string for push messages, built by joining a package prefix and a suffix.
 */
package com.solvitor.smartzone;

public final class PushConstants {
    public final static class PushPermission {
        public final static String JPUSH_MESSAGE_PERMISSION = "com.solvitor.smartzone.permission" + ".JPUSH_MESSAGE";
    }
}
