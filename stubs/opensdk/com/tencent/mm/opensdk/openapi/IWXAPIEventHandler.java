/*
 * Stand-in for the WeChat Open SDK (a sign-in and share service that needs the WeChat app, which
 * cannot run here). Only the members that WXEntryActivity and the app start call.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
