/*
 * Static helpers used across the app: a main-process check, hex encoding, install age, activity
 * launches that don't let exceptions escape, manifest meta-data reads, RxJava unsubscription,
 * connectivity checks, toast replacement and an image-name test. The launch and meta-data helpers
 * log failures through DebugLog.debug, which prints only in debuggable builds, and fall back to
 * false or the given default. The connectivity checks take their context from
 * ZoneApp.getInstance() rather than from a parameter.
 */
package com.solvitor.smartzone.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.solvitor.smartzone.ZoneApp;

import java.io.File;
import java.util.List;

import rx.Subscription;

public class CommonUtils {

    /**
     * Requires both the current pid and a process name equal to the package name, so a secondary
     * process whose name carries a suffix such as ":remote" returns false.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static String bytesToHex(byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        String hex;
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xFF turns a negative byte into 0..255 before conversion, and single
            // digits get a leading zero; bytes {10, -1} give "0a" and "ff", then "0AFF" after
            // upper-casing.
            hex = Integer.toHexString(bytes[index] & 0xFF);
            if (hex.length() == 1) {
                result.append("0" + hex);
            } else {
                result.append(hex);
            }
        }
        return result.toString().toUpperCase();
    }

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Truncates to whole days: an install 2.5 days old gives 2. A difference of zero or less, as
     * when getFirstInstallTime falls back to the current time, gives 0.
     */
    public static int daysSinceInstall(Context context, String packageName) {
        long diff = getFirstInstallTime(context, packageName);
        diff = System.currentTimeMillis() - diff;
        if (diff <= 0) {
            return 0;
        }
        return (int) (diff / DAY_MILLIS);
    }

    @SuppressWarnings("deprecation")
    public static final long getFirstInstallTime(Context context, String packageName) {
        // -1 marks a failed lookup so the APK-file fallback below can tell it apart from a real
        // time.
        long installTime = -1;
        // Without a context or package name the current time is returned, which makes the install
        // age zero.
        if (context == null || packageName == null) {
            installTime = System.currentTimeMillis();
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                installTime = packageInfo.firstInstallTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fallback to the last-modified time of the installed APK file; if that lookup also
            // throws, the current time is used.
            if (installTime < 0) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    String sourceDir = appInfo.sourceDir;
                    File file = new File(sourceDir);
                    installTime = file.lastModified();
                } catch (Exception e) {
                    e.printStackTrace();
                    installTime = System.currentTimeMillis();
                }
            }
        }
        return installTime;
    }

    /**
     * Returns false instead of throwing when the launch fails, for example when no activity
     * matches the intent.
     */
    public static final boolean startActivitySafely(Context context, Intent i) {
        try {
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "startActivitySafely error: ", e);
            return false;
        }
    }
    
    @SuppressWarnings("unused")
    public static boolean startActivityForResultSafely(Activity activity, Intent i, int requestCode) {
        try {
            activity.startActivityForResult(i, requestCode);
            return true;
        } catch (Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "startActivityForResult error: ", e);
            return false;
        }
    }

    public static boolean startFragmentForResultSafely(Fragment fragment, Intent i, int requestCode) {
        try {
            fragment.startActivityForResult(i, requestCode);
            return true;
        } catch (Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "startActivityForResultSafely error: ", e);
            return false;
        }
    }

    /**
     * Returns defaultValue when the key is absent or holds no string; a manifest without a
     * meta-data bundle throws inside the try and also yields the default.
     */
    public static String getMetaDataValue(Context context, String name, String defaultValue) {
        String data = defaultValue;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData.getString(name);
            if (value != null) {
                data = String.valueOf(value);
            }
        } catch (Exception e) {
            DebugLog.debug(DebugLog.TAG_TEST, "getValueFromMetaData error: ", e);
        }
        return data;
    }

    public static void unsubscribeSafely(Subscription subscription) {
        // Skips null and already-ended subscriptions, so callers can invoke it unconditionally.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ZoneApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    // 判断网络是否连接
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ZoneApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only an active network in state CONNECTED counts; CONNECTING or no active network gives
        // false.
        return info != null && NetworkInfo.State.CONNECTED == info.getState();
    }

    /**
     * Cancelling the passed toast first makes rapid calls replace the message instead of queueing;
     * callers keep the returned toast and pass it back on the next call.
     */
    public static Toast showToast(Context context, CharSequence message, Toast t) {
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        t.show();
        return t;
    }

    public static Toast showToast(Context context, int message, Toast t) {
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        t.show();
        return t;
    }

    /**
     * The suffix match is case-sensitive: only all-lowercase or all-uppercase extensions count, so
     * "a.Jpg" returns false, and null or empty names return false.
     */
    public static boolean isImageFile(String name) {
        return !TextUtils.isEmpty(name)
                && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".PNG") || name.endsWith(".JPG") || name
                        .endsWith(".JPEG"));
    }

}
