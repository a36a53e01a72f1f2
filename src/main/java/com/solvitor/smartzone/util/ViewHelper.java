/*
 * Small view and package helpers. One reads a ResolveInfo field through ReflectUtils; the other
 * removes a global layout listener using the method suited to the running API level.
 */
package com.solvitor.smartzone.util;

import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewHelper {
    /**
     * 判断指定应用是否系统应用
     *
     * @param app
     *            应用信息
     * @return 是否系统应用
     */
    public static boolean isSystemApp(ResolveInfo app) {
        boolean system = false;
        if (app != null) {
            try {
                // Any failure of the reflective read, including a missing field or a null value,
                // leaves the result false.
                system = (Boolean) ReflectUtils.getFieldValue(ResolveInfo.class, app, "system");
            } catch (Exception e) {
            }
        }
        return system;
    }

    @SuppressWarnings("deprecation")
    public static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        try {
            // removeOnGlobalLayoutListener exists from API 16; older releases only have the
            // deprecated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        } catch (Exception e) {
            DebugLog.debug(DebugLog.TAG_UI, "removeOnGlobalLayoutListener error: ", e);
        }
    }

}
