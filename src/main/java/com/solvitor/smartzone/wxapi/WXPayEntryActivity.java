/*
 * Receives pay results from the IWXAPI and then asks the server for the final payment state before
 * showing it. onCreate and onNewIntent hand the intent to handleIntent, which calls back onResp; a
 * success code starts postGetPayResult, while a cancel or any other error shows a message right
 * away. mIsChecking blocks the back key, and the on-screen back button stays hidden until a result
 * or error is shown. A confirmed payment sends a local broadcast for other screens.
 */
package com.solvitor.smartzone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.PayResult;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.PayHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WXPayEntryActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {
    private static final String TAG = "sz.ui";

    private View mBtnBack;
    private TextView mTvResult;
    private IWXAPI mWxApi;

    private String mPayErrorFormat;
    /**
     * True while the result is unknown; onBackPressed ignores the key while it is set.
     */
    private boolean mIsChecking;
    /**
     * Kept so that a new check, or onDestroy, can cancel the running request.
     */
    private Subscription mCheckSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);

        initData();
        initView();
    }

    private void initData() {
        // Starts true, so back cannot leave the screen before any response arrives.
        mIsChecking = true;
        mPayErrorFormat = getResources().getString(R.string.pay_error);
        mWxApi = PayHelper.createWxApi(this);
    }

    private void initView() {
        mBtnBack = findViewById(R.id.nav_bar_back);
        mTvResult = (TextView)findViewById(R.id.tv_result);

        mBtnBack.setOnClickListener(this);
        mBtnBack.setVisibility(View.INVISIBLE);
        // Handles the launching intent, which triggers onResp with the pay result.
        mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent later returns the newest result.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending check, so its callbacks cannot touch views of a destroyed activity.
        CommonUtils.unsubscribeSafely(mCheckSubscriber);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The result of app pay.
        if (5 == resp.getType()) {
            onPayResp(resp);

        }
    }

    private void onPayResp(BaseResp r) {
        DebugLog.debug(TAG, "WXPayEntryActivity: payResp: errCode: " + r.errCode);

        // Zero is the success code; even then the payment is confirmed with the server and not
        // taken from the client response.
        if (r.errCode == 0) {
            postGetPayResult();
        } else if (BaseResp.ErrCode.ERR_USER_CANCEL == r.errCode) {
            mTvResult.setText(R.string.user_cancel_pay);

            mBtnBack.setVisibility(View.VISIBLE);
            mIsChecking = false;
        } else {
            // The format resource gets the IWXAPI error text, which is shown both as a toast and
            // on screen.
            final String errorText = String.format(mPayErrorFormat, r.errStr);
            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
            mTvResult.setText(errorText);

            mBtnBack.setVisibility(View.VISIBLE);
            mIsChecking = false;
        }
    }

    private void postGetPayResult() {
        // Drops any earlier check, so only one request updates the screen.
        CommonUtils.unsubscribeSafely(mCheckSubscriber);

        RemoteApi.Params params = RequestBuilder.buildPayDetailParams(
                AccountPrefs.getToken(),
                AccountPrefs.getAccount(),
                DataManager.getInstance().getCurrentHouseId(),
                PayHelper.getWxInnerId()
                );
        // retry(2) resubscribes after an error, giving up to three attempts; the request runs on
        // the io scheduler, and all callbacks below run on the main thread, where they may touch
        // views.
        mCheckSubscriber = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .retry(2L).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onStart() {
                        // Runs at subscribe time on the calling thread, before any scheduling.
                        mIsChecking = true;
                    }

                    @Override
                    public void onCompleted() {
                        // Runs after onNext has set the result text, so the back button shows only
                        // once a message is visible.
                        mIsChecking = false;
                        mBtnBack.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached only after every retry has failed.
                        DebugLog.debug(TAG, "WxPayActivity: check pay result error: ", e);
                        mIsChecking = false;
                        mBtnBack.setVisibility(View.VISIBLE);
                        mTvResult.setText(R.string.pay_result_check_error);
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        if (response.head().isRetOK()) {
                            PayResult payResult = ResponseParser.parsePayResult(response);
                            // Only a payresult of 1 counts as paid; any other value shows the
                            // server's reason in the error format.
                            if (1 == payResult.payresult) {
                                mTvResult.setText(R.string.pay_success);
                                // A local broadcast only reaches receivers inside this app.
                                Intent payActionIntent = new Intent("com.solvitor.smartzone.action.pay_success");
                                LocalBroadcastManager.getInstance(WXPayEntryActivity.this).sendBroadcast(payActionIntent);
                            } else {
                                mTvResult.setText(String.format(mPayErrorFormat, payResult.reason));
                            }
                        } else {
                            // A server reply whose head is not OK is treated like a failed check.
                            mTvResult.setText(R.string.pay_result_check_error);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mBtnBack)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!mIsChecking) {
            super.onBackPressed();
        }
    }
}
