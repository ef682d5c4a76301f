/*
 * Stand-in for the WeChat Open SDK (a sign-in and share service that needs the WeChat app, which
 * cannot run here). Only the members that WXEntryActivity and the app start call.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

/**
 * The api that WXAPIFactory hands out: it remembers its app id and the requests sent to WeChat,
 * and reads WeChat's answer from the intent that started the app's WXEntryActivity. Whoever plays
 * the WeChat app puts the answer in that intent under the EXTRA_ keys below.
 */
public class WXApiStandIn implements IWXAPI {
    /** ConstantsAPI.COMMAND_SENDAUTH or ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX */
    public static final String EXTRA_TYPE = "standin_wx_type";
    public static final String EXTRA_ERR_CODE = "standin_wx_err_code";
    /** the authorization code of an auth answer */
    public static final String EXTRA_CODE = "standin_wx_code";
    public static final String EXTRA_TRANSACTION = "standin_wx_transaction";

    public final String appId;
    public final List<BaseReq> sentRequests = new ArrayList<>();

    WXApiStandIn(String appId) {
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        sentRequests.add(req);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
