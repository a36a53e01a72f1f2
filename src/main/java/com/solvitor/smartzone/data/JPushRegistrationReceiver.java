/*
 * Listens for JPush broadcasts and uploads the device's push registration id to the server.
 * onReceive takes the id from the intent extras and falls back to asking JPushInterface. It then
 * hands the id to uploadJPushId, which posts it with the stored account and token. uploadJPushId
 * shares an AtomicBoolean flag and a Subscription with its caller: the flag blocks a second upload
 * while one is running, and the returned Subscription must be stored by the caller so the next
 * call can cancel it.
 */
package com.solvitor.smartzone.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JPushRegistrationReceiver extends BroadcastReceiver {
    /**
     * These belong to this receiver instance and are handed to uploadJPushId on each broadcast.
     */
    private AtomicBoolean uploadInProgress = new AtomicBoolean(false);
    private Subscription subscription = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        DebugLog.debug(DebugLog.TAG_NET, "[MyReceiver] onReceive - " + intent.getAction());

        String jpushId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        // When the intent has no id, the one JPush already holds for this context is used.
        if (TextUtils.isEmpty(jpushId)) {
            jpushId = JPushInterface.getRegistrationID(context);
        }

        DebugLog.debug(DebugLog.TAG_NET, "[MyReceiver] getRegistration Id : " + jpushId);
        subscription = uploadJPushId(subscription, uploadInProgress, jpushId);
    }

    /**
     * Does nothing and returns the given subscription unchanged when jpush is empty or an upload
     * is still flagged as running. Otherwise it marks the flag, cancels the old subscription and
     * returns the new one.
     */
    public static Subscription uploadJPushId(Subscription subscription, final AtomicBoolean uploadInProgress, String jpush) {
        if (!TextUtils.isEmpty(jpush)) {
            if (!uploadInProgress.get()) {
                uploadInProgress.set(true);
                DebugLog.debug(DebugLog.TAG_NET, "upload JPushId: " + jpush);

                // Cancels any earlier request before starting a new one, so only one callback
                // stream stays live.
                CommonUtils.unsubscribeSafely(subscription);
                String token = AccountPrefs.getToken();
                String account = AccountPrefs.getAccount();
                String cid = jpush;
                RemoteApi.Params params = RequestBuilder.buildPushRegisterParams(token, account, cid);
                // The network call runs on the io scheduler, and its callbacks are delivered on
                // the Android main thread.
                subscription = ZoneApp.getInstance().getRemoteApi()
                        .postRequest(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<RemoteApi.Response>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                DebugLog.debug(DebugLog.TAG_NET, "uploadJPushId error: ", e);
                                // Clearing the flag on error lets a later broadcast retry the
                                // upload.
                                uploadInProgress.set(false);
                            }

                            @Override
                            public void onNext(RemoteApi.Response response) {
                                if (response.head() != null) {
                                    DebugLog.debug(DebugLog.TAG_NET, "ret status: " + response.head().isRetOK());
                                }
                                // The flag is cleared once a response arrives, whatever its
                                // status, because onCompleted does not touch it.
                                uploadInProgress.set(false);
                            }
                        });
            }
        }

        return subscription;
    }
}
