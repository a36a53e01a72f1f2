/*
 * An OkHttp interceptor that forwards each request to the chain and returns the chain's response,
 * logging nothing. getLevel always reports NONE, whatever was passed to setLevel.
 */
package com.solvitor.smartzone.http;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class LoggingInterceptor implements Interceptor {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public enum Level {
        /**
         * 不记录日志.
         */
        NONE,
        /**
         * 记录请求如: 请求方式和URL.
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         */
        HEADERS,
        /**
         * Logs request and response lines and their respective headers and bodies (if present).
         */
        BODY
    }

    // The level is accepted but not stored; nothing is logged.
    public LoggingInterceptor setLevel(Level level) {
        return this;
    }

    public Level getLevel() {
        return Level.NONE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request goes on exactly as received, so adding this interceptor changes neither the
        // request nor the response.
        Request originRequest = chain.request();
        return chain.proceed(originRequest);
    }
}
