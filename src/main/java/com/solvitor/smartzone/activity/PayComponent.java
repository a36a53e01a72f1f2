/*
 * Takes a payment described by PayInfo through a choice dialog, then asks the server for order
 * parameters and passes them to Alipay or WeChat, charging payfee minus discount in both cases.
 * The Alipay path is a single Rx chain: place the order, run the Alipay call, then query the
 * server for the final result by inner id, reporting on the main thread through toasts and
 * PayListener. The WeChat path only hands a request to the WeChat app, and its success reaches the
 * listener through the local pay_success broadcast caught by PayResultReceiver. The constructor
 * registers that receiver and builds both dialogs. release undoes this and clears the activity
 * references, so it must be the last call.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.data.PayParam;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ListDialog;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.PayHelper;
import com.solvitor.smartzone.util.AlipayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PayComponent implements ListDialog.ItemSelectListener {

    private static final String TAG = "sz.ui";

    private Context context;
    private Activity activity;
    private WaitDialog progressDialog = null;
    private ListDialog choiceDialog = null;
    /**
     * Holds the one payment chain in flight. Each pay method unsubscribes it before starting a new
     * one, and release cancels it.
     */
    private Subscription subscription;
    /**
     * Created once in the constructor and used only by the WeChat path to send the pay request.
     */
    private IWXAPI wxApi = null;
    private PayInfo payInfo; // 支付信息
    private PayListener listener = null;
    private PayResultReceiver resultReceiver;

    /**
     * Format strings with one placeholder for a reason. payParamErrorMsg is used for order and
     * parameter failures, and payErrorMsg for errors that reach onError. Both are read once here,
     * so later formatting does not need resources.
     */
    private String payParamErrorMsg;
    private String payErrorMsg;

    public PayComponent(Activity activity, PayInfo payInfo, PayListener listener) {
        this.context = activity;
        this.activity = activity;
        this.payInfo = payInfo;
        this.listener = listener;

        Resources res = this.context.getResources();
        payParamErrorMsg = res.getString(R.string.get_pay_param_error);
        payErrorMsg = res.getString(R.string.pay_error);

        progressDialog = new WaitDialog(this.context);
        choiceDialog = new ListDialog(this.context);
        // Each item's tag is its string resource id. onPayMethodSelected compares the tag against
        // these same two ids.
        choiceDialog.setItems(new int[]{R.string.pay_alipay, R.string.pay_wepay}, this);

        wxApi = PayHelper.createWxApi(this.context);

        resultReceiver = new PayResultReceiver();
        IntentFilter paySuccessFilter = new IntentFilter();
        paySuccessFilter.addAction("com.solvitor.smartzone.action.pay_success");
        // A registration failure is only logged. In that case no pay_success broadcast reaches the
        // listener.
        try {
            LocalBroadcastManager.getInstance(this.context)
                    .registerReceiver(resultReceiver, paySuccessFilter);
        } catch (Exception e) {
            DebugLog.debug(TAG, "PayComponent registerReceiver error: ", e);
        }
    }

    public void showPayDialog() {
        // With invalid pay info the dialog is not shown. validatePayInfo has already toasted and
        // called onPayFailed.
        if (validatePayInfo()) {
            // The title shows the same amount sent in the order request, passed to formatCents.
            // For example, payfee 1000 and discount 200 gives formatCents(800).
            choiceDialog.setTitle("\u00a5 " +
                    PayHelper.formatCents(payInfo.payfee - payInfo.discount));
            choiceDialog.show();
        }
    }

    public void dismissPayDialog() {
        choiceDialog.dismiss();
    }

    /**
     * The subscription is cancelled first, so no Rx callback touches the dialogs afterwards. The
     * receiver is unregistered while context is still set, and both references are nulled last.
     */
    public void release() {
        CommonUtils.unsubscribeSafely(subscription);
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        } catch (Exception e) {
            DebugLog.debug(TAG, "PayComponent unregisterReceiver error: ", e);
        }
        choiceDialog.dismiss();
        progressDialog.dismiss();
        context = null;
        activity = null;
    }

    @Override
    public void onPayMethodSelected(int tag, ListDialog dialog) {
        if (R.string.pay_alipay == tag) {
            payByAlipay();
        } else if (R.string.pay_wepay == tag) {
            payByWeChat();
        }
    }

    /**
     * Forwards the pay_success local broadcast to the listener. The WeChat path itself only ever
     * calls onPayFailed, so a WeChat success can reach the listener only through this receiver.
     */
    private class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvitor.smartzone.action.pay_success".equals(action)
                    && listener != null) {
                listener.onPaySuccess();
            }
        }
    }

    /**
     * Rejects null info, an empty requestid, or a payfee of zero or less. It runs when the dialog
     * opens and again at the start of each pay method, and every failure toasts "params error" and
     * calls onPayFailed.
     */
    private boolean validatePayInfo() {
        boolean isPayInfoValid = true;
        if (payInfo == null || TextUtils.isEmpty(payInfo.requestid) || payInfo.payfee <= 0) {
            Toast.makeText(context, String.format(payParamErrorMsg,
                    "params error"), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onPayFailed();
            }
            isPayInfoValid = false;
        }
        return isPayInfoValid;
    }

    /**
     * 使用支付宝支付
     */
    private void payByAlipay() {
        if (!validatePayInfo()) {
            return;
        }

        // Cancels any earlier chain, so two orders do not both write the subscription field and
        // the inner id held in PayHelper.
        CommonUtils.unsubscribeSafely(subscription);
        // Alipay orders pass 2 as the method argument, where the WeChat path passes 0. The amount
        // is payfee minus discount.
        RemoteApi.Params params = RequestBuilder.buildPayOrderParams(
                AccountPrefs.getToken(), AccountPrefs.getAccount(),
                DataManager.getInstance().getCurrentHouseId(),
                2, payInfo.payfee - payInfo.discount,
                payInfo.mType, payInfo.requestid);

        // Cleared before the request, so a failed order leaves null instead of a previous order's
        // id.
        PayHelper.setAlipayInnerId(null);
        subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .flatMap(new Func1<RemoteApi.Response, Observable<AlipayResult>>() {
                    @Override
                    public Observable<AlipayResult> call(RemoteApi.Response response) {
                        Observable<AlipayResult> ret;
                        // A non-OK head becomes an error carrying the server's desc. That error
                        // skips the rest of the chain and lands in onError.
                        if (response.head().isRetOK()) {
                            PayParam payParam = ResponseParser.parsePayParam(response);
                            PayHelper.setAlipayInnerId(payParam.innerid);
                            ret = PayHelper.payAlipay(activity, payParam.aliorderid);
                        } else {
                            String msg = String.format(payParamErrorMsg, response.head().desc);
                            ret = Observable.error(new RuntimeException(msg));
                        }
                        return ret;
                    }
                }).flatMap(new Func1<AlipayResult, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(AlipayResult alipayResult) {
                        Observable<Boolean> ret;
                        // Only a result status of exactly "9000" leads to the server query, which
                        // uses the inner id stored in PayHelper in the step before rather than one
                        // passed down the chain. Any other status becomes an error with the Alipay
                        // memo as its message.
                        if (TextUtils.equals("9000", alipayResult.getResultStatus())) {
                            ret = queryPayResult(PayHelper.getAlipayInnerId());
                        } else {
                            ret = Observable.error(new RuntimeException(alipayResult.getMemo()));
                        }
                        return ret;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean paySuccess) {
                        handlePayResult(paySuccess);
                    }

                    @Override
                    public void onStart() {
                        progressDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "PayComponent: postAlipayDo: error: ", e);
                        progressDialog.dismiss();
                        Toast.makeText(context,
                                String.format(payErrorMsg, e.getMessage()),
                                Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onPayFailed();
                        }
                    }

                    // false comes from queryPayResult when the detail was missing, not OK, or its
                    // payresult was not 1. It is reported with the "unknown" reason.
                    public void handlePayResult(Boolean paySuccess) {
                        if (paySuccess) {
                            Toast.makeText(context, R.string.pay_success, Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onPaySuccess();
                            }
                        } else {
                            Toast.makeText(context, String.format(payParamErrorMsg,
                                            "unknown"),
                                    Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onPayFailed();
                            }
                        }
                    }
                });
    }

    /**
     * Emits true only when the detail response is non-null, its head is OK and payresult equals 1,
     * and false in every other case. Errors from postRequest still propagate to the subscriber's
     * onError.
     */
    private Observable<Boolean> queryPayResult(String innerId) {
        return Observable.just(innerId)
                .flatMap(new Func1<String, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(String innerId) {
                        return requestPayDetail(innerId);
                    }

                    public Observable<RemoteApi.Response> requestPayDetail(String innerId) {
                        Observable<RemoteApi.Response> ret;
                        if (!TextUtils.isEmpty(innerId)) {
                            RemoteApi.Params params = RequestBuilder.buildPayDetailParams(
                                    AccountPrefs.getToken(), AccountPrefs.getAccount(),
                                    DataManager.getInstance().getCurrentHouseId(),
                                    innerId);
                            ret = ZoneApp.getInstance().getRemoteApi().postRequest(params);
                        } else {
                            // A null or empty inner id skips the network and emits null.
                            // parsePayDetail turns that into false.
                            ret = Observable.just(null);
                        }
                        return ret;
                    }
                }).flatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(RemoteApi.Response response) {
                        return parsePayDetail(response);
                    }

                    public Observable<Boolean> parsePayDetail(RemoteApi.Response response) {
                        Observable<Boolean> ret;
                        if (response != null && response.head().isRetOK()
                                && 1 == ResponseParser.parsePayResult(response).payresult) {
                            ret = Observable.just(true);
                        } else {
                            ret = Observable.just(false);
                        }
                        return ret;
                    }
                });
    }

    /**
     * 使用微信支付
     */
    private void payByWeChat() {
        if (!validatePayInfo()) {
            return;
        }

        // As in payByAlipay, the earlier chain is cancelled. This order passes 0 as the method
        // argument.
        CommonUtils.unsubscribeSafely(subscription);
        RemoteApi.Params params = RequestBuilder.buildPayOrderParams(
                AccountPrefs.getToken(), AccountPrefs.getAccount(),
                DataManager.getInstance().getCurrentHouseId(),
                0, payInfo.payfee - payInfo.discount,
                payInfo.mType, payInfo.requestid);
        subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleWxResponse(response);
                    }

                    @Override
                    public void onStart() {
                        progressDialog.show();
                        // Clears the inner id before the request, so a failed attempt never leaves
                        // a previous order's id in PayHelper.
                        PayHelper.setWxInnerId(null);
                    }

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "PayComponent: postWxpayDo: error: ", e);
                        progressDialog.dismiss();
                        Toast.makeText(context,
                                String.format(payErrorMsg, e.getMessage()),
                                Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onPayFailed();
                        }
                    }

                    public void handleWxResponse(RemoteApi.Response response) {
                        // Unlike the Alipay path, there is no follow-up server query here.
                        // onCompleted only dismisses the progress dialog after the request is
                        // handed to WeChat.
                        if (response.head().isRetOK()) {
                            PayParam payParam = ResponseParser.parsePayParam(response);
                            PayReq payReq = new PayReq();
                            payReq.appId = payParam.wxappid;
                            payReq.partnerId = payParam.wxpartnerid;
                            payReq.prepayId = payParam.wxprepayid;
                            // A fixed package value; every other field is copied from the server's
                            // PayParam.
                            payReq.packageValue = "Sign=WXPay";
                            payReq.nonceStr = payParam.wxnoncestr;
                            payReq.timeStamp = payParam.wxtimestamp;
                            payReq.sign = payParam.wxsign;

                            // true means the request was handed to WeChat, not that payment
                            // succeeded. The inner id is stored only in that case, so a failed
                            // send leaves it null.
                            if (wxApi.sendReq(payReq)) {
                                PayHelper.setWxInnerId(payParam.innerid);
                            } else {
                                Toast.makeText(context,
                                        String.format(payParamErrorMsg, "send to wechat failed"),
                                        Toast.LENGTH_SHORT).show();
                                if (listener != null) {
                                    listener.onPayFailed();
                                }
                            }
                        } else {
                            Toast.makeText(context,
                                    String.format(payParamErrorMsg, response.head().desc),
                                    Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onPayFailed();
                            }
                        }
                    }
                });
    }


    /**
     * Callbacks are optional: every call site checks for null. They are invoked on the main thread
     * from the Rx subscribers and the receiver.
     */
    public interface PayListener {
        public void onPaySuccess();

        public void onPayFailed();
    }
}
