// Stand-in for the WeChat SDK's BaseResp: the answer IWXAPI.handleIntent hands to onResp. The pay
// answer has type 5.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();

    public interface ErrCode {
        int ERR_USER_CANCEL = -2;
    }
}
