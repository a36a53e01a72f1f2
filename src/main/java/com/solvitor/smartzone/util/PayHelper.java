/*
 * Holds payment constants and helpers. Amounts kept as integer cents are converted and formatted
 * as yuan, Alipay orders are paid through an Rx Observable, and a WeChat API object is built from
 * AppInfo.WECHAT_APP_ID. Two inner ids live in static fields and are read and written only through
 * synchronized static methods, so all four accessors share the class lock.
 */
package com.solvitor.smartzone.util;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public class PayHelper {

    public static final int PAY_TYPE_NONE = 0;
    /**
     * Flag values are powers of two, so they can be combined with bitwise OR.
     */
    public static final int PAY_TYPE_WECHAT = 1 << 1;

    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_PENDING = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_CODE_OTHER = 99;

    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAID = 1 << 1;

    public static final String ALIPAY_SUCCESS_CODE = "9000"; // 成功

    private static String wxInnerId;
    private static String alipayInnerId;

    public static float centsToYuan(int cents) {
        // Dividing by 100.0f yields a float, e.g. 1234 cents becomes 12.34.
        return cents / 100.0f;
    }

    public static String formatCents(int cents) {
        // Exactly two decimals are shown, so 5 cents formats as 0.05.
        return String.format("%.2f", centsToYuan(cents));
    }

    public static String formatYuan(float yuan) {
        return String.format("%.2f", yuan);
    }

    public static Observable<AlipayResult> payAlipay(final Activity activity, String orderInfo) {
        // The PayTask call sits inside map, so nothing is paid until subscription, and it runs on
        // whatever thread the caller subscribes on; the raw result map is wrapped in an
        // AlipayResult.
        return Observable.just(orderInfo).map(new Func1<String, AlipayResult>() {
            @Override
            public AlipayResult call(String orderInfo) {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                return new AlipayResult(result);
            }
        });
    }

    public static IWXAPI createWxApi(Context context) {
        return WXAPIFactory.createWXAPI(context, AppInfo.WECHAT_APP_ID);
    }

    public synchronized static void setWxInnerId(String wxInnerId) {
        PayHelper.wxInnerId = wxInnerId;
    }

    public synchronized static String getWxInnerId() {
        return PayHelper.wxInnerId;
    }

    public synchronized static void setAlipayInnerId(String innerId) {
        PayHelper.alipayInnerId = innerId;
    }

    public synchronized static String getAlipayInnerId() {
        return PayHelper.alipayInnerId;
    }
}
