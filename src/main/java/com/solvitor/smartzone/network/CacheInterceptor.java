/*
 * An OkHttp interceptor that forces cache-only requests while the device is offline and rewrites
 * Cache-Control on every response. OkHttp's cache then keeps online responses for
 * RemoteApi.CACHE_MAX_AGE seconds and, offline, serves stored copies up to CACHE_MAX_STALE seconds
 * old.
 */
package com.solvitor.smartzone.network;

import com.solvitor.smartzone.util.CommonUtils;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class CacheInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain _chain) throws IOException {
        Request req = _chain.request();
        // Connectivity is read once so the request branch and the response branch always agree for
        // the same call.
        boolean isNetworkConnected = CommonUtils.isNetworkConnected();
        if (!isNetworkConnected) {
            // FORCE_CACHE makes OkHttp answer only from its cache; with nothing cached, it returns
            // a 504 response instead of using the network.
            req = req.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
        }

        Response rsp = _chain.proceed(req);
        if (isNetworkConnected) {
            // connected, use 30 seconds cache
            int timeoutInSec = RemoteApi.CACHE_MAX_AGE; // 30 seconds
            String cacheControl = "public, max-age=" + timeoutInSec;
            return rsp.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", cacheControl)
                    .build();
        } else {
            // not connected, use a week cache
            int timeoutInSec = RemoteApi.CACHE_MAX_STALE; // a one week cache
            String cacheControl = "public, only-if-cached, max-stale=" + timeoutInSec;
            return rsp.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control", cacheControl)
                    .build();
        }
    }
}
