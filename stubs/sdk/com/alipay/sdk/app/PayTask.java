// Stand-in for the Alipay SDK's PayTask, with only the members this app calls. No payment is
// made: payV2 answers resultStatus "6001" (the user cancelled) unless a test called
// setAnswerPaid(true); then it answers "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean answerPaid = false;

    /**
     * For tests only: makes the pay answer paid (true) or cancelled (false).
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /**
     * The activity is ignored; the real PayTask shows Alipay's pay screens over it.
     */
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", answerPaid ? "9000" : "6001");
        result.put("memo", answerPaid ? "" : "用户取消支付");
        return result;
    }
}
