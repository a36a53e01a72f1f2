/*
 * An Application subclass that records itself as a process-wide singleton, then sets up the
 * locale, dates, image cache, two Retrofit API clients, push, the stored account and error
 * messages. onCreate calls setInstance first so that getInstance works for everything later in
 * startup. DebugLog and AppInfo are initialised in every process. initServices runs only in the
 * main process. AppInfo.init must come before initServices because the image cache path reads
 * AppInfo.storageDir. The two API clients differ only in base URL and timeouts.
 */
package com.solvitor.smartzone;

import android.app.Application;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.solvitor.smartzone.http.LoggingInterceptor;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.ResApi;
import com.solvitor.smartzone.util.AppInfo;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZoneApp extends Application {

    private static ZoneApp instance = null;

    private RemoteApi remoteApi;
    private ResApi resApi;

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance();
        DebugLog.init(this);
        AppInfo.init(this);
        // Processes other than the main one skip service setup, so in them getRemoteApi and
        // getResApi return null.
        if (CommonUtils.isMainProcess(this)) {
            initServices();
        }
    }

    private void setInstance() {
        instance = this;
    }

    private void initServices() {
        // Runs before DateUtil.init and the other setup, so they all see the Chinese default
        // locale.
        configureLocale();

        DateUtil.init(this);
        ImageLoaderWrapper.init(this,
                ImageLoaderWrapper.getMaxMemoryCacheSize(),
                ImageLoaderWrapper.MAX_WIDTH,
                ImageLoaderWrapper.MAX_HEIGHT,
                ImageLoaderWrapper.DISK_CACHE_SIZE,
                AppInfo.storageDir + AppInfo.IMAGE_CACHE_DIR,
                ImageLoaderWrapper.DEFAULT_CONFIG,
                new FadeInBitmapDisplayer(ImageLoaderWrapper.FADE_DURATION_MS),
                null, null, null);

        OkHttpClient.Builder okhttpBuilder;
        LoggingInterceptor logging;

        // The builder is rebuilt from a fresh client later, so the second API does not inherit the
        // interceptor added here.
        okhttpBuilder = new OkHttpClient()
                .newBuilder()
                .connectTimeout(RemoteApi.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(RemoteApi.READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(RemoteApi.WRITE_TIMEOUT, TimeUnit.SECONDS);

        // The logging interceptor is attached only in debuggable builds, in the same way for both
        // clients.
        if (DebugLog.isDebuggable()) {
            logging = new LoggingInterceptor();
            logging.setLevel(LoggingInterceptor.Level.BODY);
            okhttpBuilder.addInterceptor(logging);
        }

        // The base URL can be overridden with the system property smartzone.api_url; otherwise the
        // built-in default is used.
        Retrofit remoteApiRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("smartzone.api_url", "https://app-server.example:9885"))
                .client(okhttpBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        remoteApi = remoteApiRetrofit.create(RemoteApi.class);

        // Resource API
        okhttpBuilder = new OkHttpClient()
                .newBuilder()
                .connectTimeout(ResApi.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(ResApi.READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(ResApi.WRITE_TIMEOUT, TimeUnit.SECONDS);

        if (DebugLog.isDebuggable()) {
            logging = new LoggingInterceptor();
            logging.setLevel(LoggingInterceptor.Level.BODY);
            okhttpBuilder.addInterceptor(logging);
        }

        Retrofit resApiRetrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.24:9884")
                .client(okhttpBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        resApi = resApiRetrofit.create(ResApi.class);

        JPushInterface.init(this);
        if (DebugLog.isDebuggable()) {
            JPushInterface.setDebugMode(true);
        }

        // When a saved account loads, DataManager is opened for it; otherwise getInstance only
        // creates the singleton without opening any account.
        if (AccountPrefs.loadAccount(this)) {
            DataManager.getInstance().open(AccountPrefs.getAccount());
        } else {
            DataManager.getInstance();
        }

        NetworkErrors.init(this);
    }

    /**
     * Forces the JVM default locale to zh and the resource configuration to simplified Chinese,
     * whatever the device setting is.
     */
    private void configureLocale() {
        Locale.setDefault(new Locale("zh"));
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        config.locale = Locale.SIMPLIFIED_CHINESE;
        // updateConfiguration applies the locale to this Application's Resources, so strings
        // resolved through the app context follow it.
        getResources().updateConfiguration(config, dm);
    }

    /**
     * Returns null until onCreate has run setInstance.
     */
    public static ZoneApp getInstance() {
        return instance;
    }

    public RemoteApi getRemoteApi() {
        return remoteApi;
    }

    public ResApi getResApi() {
        return resApi;
    }
}
