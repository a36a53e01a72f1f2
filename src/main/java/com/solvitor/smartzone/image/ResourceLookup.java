package com.solvitor.smartzone.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.solvitor.smartzone.util.DebugLog;

/**
 * Reads resources of another installed package, by name or id, through the PackageManager. Each
 * method asks for that package's Resources and logs and swallows any failure, returning 0 or null
 * instead, so callers test the result rather than catch. getDrawable and getString first resolve
 * the name to an id with getResourceId, then fetch the package's Resources again to read the
 * value.
 */
public class ResourceLookup {
    private static final String TAG = "sz.img";

    /** Returns a resource id for the given name and type*/
    public static int getResourceId(Context context, String name, String type,
            String pkg) {
        // 0 is never a valid resource id, so it doubles as not found, whether the package or the
        // name is missing.
        int id = 0;
        PackageManager pManager = context.getPackageManager();
        if (pManager != null) {
            try {
                Resources res = pManager.getResourcesForApplication(pkg);
                id = res.getIdentifier(name, type, pkg);
            } catch (Exception e) {
                DebugLog.debug(TAG, "getResId failed: " + pkg + ": " + name);
            }
        }
        return id;
    }

    /** Returns the resource name for a given resource id */
    public static String getResourceName(Context context, int resId,
            String pkg) {
        String name = null;
        PackageManager pManager = context.getPackageManager();
        if (pManager != null) {
            try {
                Resources res = pManager.getResourcesForApplication(pkg);
                // The result has the full form package:type/entry, for example pkg:drawable/icon.
                name = res.getResourceName(resId);
            } catch (Exception e) {
                DebugLog.debug(TAG, "getResName failed: " + pkg + ": " + resId);
            }
        }
        return name;
    }

    /** Returns the resources for a given package */
    public static Resources getResources(Context context, String pkg) {
        Resources res = null;
        PackageManager pManager = context.getPackageManager();
        if (pManager != null) {
            try {
                // This stays null when the package is not installed.
                res = pManager.getResourcesForApplication(pkg);
            } catch (Exception e) {
                DebugLog.debug(TAG, "getRes failed: " + pkg);
            }
        }
        return res;
    }

    /** Returns a drawable for a specific name of a given package */
    public static Drawable getDrawable(Context context, String name, String pkg) {
        Drawable drawable = null;
        int resId = ResourceLookup.getResourceId(context, name, "drawable", pkg);
        // A 0 id from a failed lookup skips the second call to the package manager.
        if (resId > 0) {
            try {
                PackageManager pManager = context.getPackageManager();
                Resources res = pManager.getResourcesForApplication(pkg);
                drawable = res.getDrawable(resId);
            } catch (Exception e) {
                DebugLog.debug(TAG, "getDrawable failed: " + pkg + ": " + name);
            }
        }
        return drawable;
    }

    /** Returns a String for a specific name of a given package */
    public static String getString(Context context, String name, String pkg) {
        String str = null;
        int resId = ResourceLookup.getResourceId(context, name, "string", pkg);
        if (resId > 0) {
            try {
                PackageManager pManager = context.getPackageManager();
                Resources res = pManager.getResourcesForApplication(pkg);
                // As in getDrawable, a missing package, name or string gives null.
                str = res.getString(resId);
            } catch (Exception e) {
                DebugLog.debug(TAG, "getString failed: " + pkg + ": " + name);
            }
        }
        return str;
    }

}
