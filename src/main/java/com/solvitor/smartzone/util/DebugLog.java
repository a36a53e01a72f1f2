/*
 * Wraps android.util.Log with a switch read once from the app's FLAG_DEBUGGABLE flag. Debug output
 * and the fail helpers act only in debuggable builds, while info always logs. Until init(Context)
 * runs, debuggable is false, so debug calls print nothing and fail calls do nothing.
 */
package com.solvitor.smartzone.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class DebugLog {

    public static final String TAG_TEST = "sz.test";
    public static final String TAG_UI = "sz.ui";
    public static final String TAG_DB = "sz.db";
    public static final String TAG_IMG = "sz.img";
    public static final String TAG_NET = "sz.net";

    private static boolean debuggable;

    public static void init(Context context) {
        // Reset first so that a failed flag read leaves debug logging off.
        debuggable = false;
        try {
            debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void debug(String tag, String msg) {
        if (DebugLog.isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (DebugLog.isDebuggable()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    /**
     * Marks paths meant to be unreachable: it throws in debuggable builds and returns silently
     * otherwise. The code and message variants below add detail to the exception text.
     */
    public static void fail() {
        if (DebugLog.isDebuggable()) {
            throw new RuntimeException("Cannot run to here!");
        }
    }

    public static void failWithCode(int errorCode) {
        if (DebugLog.isDebuggable()) {
            throw new RuntimeException("Cannot run to here! Fail message: " + errorCode);
        }
    }

    public static void failWithMessage(String errorMessage) {
        if (DebugLog.isDebuggable()) {
            throw new RuntimeException("Cannot run to here! Fail message: " + errorMessage);
        }
    }
}
