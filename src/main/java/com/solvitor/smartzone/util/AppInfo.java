/*
 * Holds app-wide constants for animation timing, image scaling and image sizes. It also holds
 * static fields whose built-in defaults init(Context) replaces with the running package name,
 * version, app label and an app folder on external storage. Code that reads appPackage, appName,
 * versionName, versionCode or storageDir before init has run sees the defaults.
 */
package com.solvitor.smartzone.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.solvitor.smartzone.R;

import java.io.File;

public class AppInfo {

    // 用于页面动画
    public static final long ANIM_SHORT_MS = 200;
    public static final long ANIM_MEDIUM_MS = 500;
    public static final long ANIM_LONG_MS = 800;

    //用于缩放图片
    public static final float IMAGE_SCALE = 0.2f;

    // 支付宝相关定义
    public static final String PAY_APP_ID = "YOUR_PAY_APP_ID";

    // 微信相关定义
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    
    public static final int THUMB_MAX_SIZE = 256;
    public static final int IMAGE_MAX_SIZE = 1024;
    
    public static String appPackage = "com.solvitor.smartzone";
    
    public static String appName = "smart-zone";

    public static String versionName = "1.0-dev";

    public static int versionCode = 1;

    public static String storageDir = "/mnt/sdcard/";

    public static final String IMAGE_CACHE_DIR = "imagecache" + File.separator;
    
    /**
     * Each lookup is guarded separately, so a failed package or label lookup keeps that field's
     * default while the storage folder is still set.
     */
    public static void init(Context context) {
        appPackage = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(appPackage, 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        try {
            appName = context.getString(R.string.app_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // storageDir ends with a separator so callers can append a file name directly; mkdirs also
        // creates missing parent folders, and its result is not checked.
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "smartzone" + File.separator;
        File storageFile = new File(storageDir);
        if (!storageFile.exists()) {
            storageFile.mkdirs();
        }
    }
}
