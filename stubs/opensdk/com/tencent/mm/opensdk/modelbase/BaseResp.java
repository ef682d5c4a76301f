/*
 * Stand-in for the WeChat Open SDK (a sign-in and share service that needs the WeChat app, which
 * cannot run here). Only the members that WXEntryActivity and the app start call.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String transaction;

    public abstract int getType();

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}
