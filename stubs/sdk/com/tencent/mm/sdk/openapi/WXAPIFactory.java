// Stand-in for the WeChat SDK's WXAPIFactory. There is no WeChat app here: sendReq (the app sends
// only a PayReq) starts the app's wxapi.WXPayEntryActivity with the pay answer, as WeChat would,
// and handleIntent there turns it into onResp (type 5, pay). The answer is "user cancelled"
// (ERR_USER_CANCEL) unless a test called setAnswerPaid(true); then it is paid (errCode 0).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "wxapi_stand_in_err_code";
    private static final int TYPE_PAY = 5;

    private static boolean answerPaid = false;

    /**
     * For tests only: makes the pay answer paid (true) or cancelled (false).
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true, registering nothing; the real call registers the app id with
                // WeChat.
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return TYPE_PAY;
                    }
                };
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // The request's fields, sign included, go unread here; the real SDK hands them to
                // WeChat.
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXPayEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERR_CODE, answerPaid ? 0 : BaseResp.ErrCode.ERR_USER_CANCEL);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
