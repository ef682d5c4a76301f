/*
 * Stand-in for the WeChat Open SDK (a sign-in and share service that needs the WeChat app, which
 * cannot run here). Only the members that WXEntryActivity and the app start call.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
