package bh.chess.dandan.com;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXApiStandIn;
import com.zaldavan.utils.QiQiUtils;
import com.zaldavan.utils.eChangeMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import bh.chess.dandan.com.wxapi.WXEntryActivity;
import pay.HttpTask4Get;
import sdk.pay.PayUtil;
import sdk.pay.PayWebViewActivity;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.CryptoUtils;
import standin.MainLooper;
import standin.PayServer;
import standin.ShadowNativeSinfo;
import standin.WeChatApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric and plays the host's part: the game's calls, WeChat's answers
 * and the pay page's, printing what comes back. Run it with the README's start command; it asserts
 * nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Robolectric's application, shared by install, weChatAnswers and the pay page steps.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void say(String text) {
        System.out.println("[run] " + text);
    }

    /**
     * Registers each package with the shadow PackageManager, so getPackageInfo checks such as
     * those in AppCheckUtils find it.
     */
    private void install(String... packageNames) {
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private void weChatAnswers(int type, int errCode, String code) {
        Intent answer = new Intent(app, WXEntryActivity.class).putExtra(WXApiStandIn.EXTRA_TYPE, type)
                .putExtra(WXApiStandIn.EXTRA_ERR_CODE, errCode).putExtra(WXApiStandIn.EXTRA_CODE, code);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        MainLooper.idleFor(1500);
    }

    /** the request the app last sent to WeChat */
    private static BaseReq lastSent() {
        // Fails on an empty list, since get(-1) throws. The cast holds only while
        // WXEntryActivity.api is a WXApiStandIn.
        List<BaseReq> sent = ((WXApiStandIn) WXEntryActivity.api).sentRequests;
        return sent.get(sent.size() - 1);
    }

    /**
     * Waits up to 10000 for the activity to start something, then removes that intent and renders
     * it as a URI, adding EXTRA_STREAM when present. It returns "nothing" on timeout. Because the
     * intent is removed, each call sees a given start only once.
     */
    private static String started(Activity activity) {
        MainLooper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.toUri(0)
                + (intent.hasExtra(Intent.EXTRA_STREAM) ? " stream " + intent.getParcelableExtra(Intent.EXTRA_STREAM) : "");
    }

    @Test
    public void start() throws Exception {
        WeChatApiServer weChat = new WeChatApiServer(WXEntryActivity.appid, WXEntryActivity.appsecret);
        WXEntryActivity.apiHost = weChat.address();
        PayServer payServer = PayServer.shared();
        // Installed before AppActivity starts, so every installed-app check during the run finds
        // these packages.
        install("com.tencent.mm", "com.eg.android.AlipayGphone", "com.tencent.mobileqq");

        // setup() runs onCreate, which creates and registers WXEntryActivity.api; every later
        // lastSent call and the cast below depend on this.
        Activity main = Robolectric.buildActivity(AppActivity.class).setup().get();
        say("launched " + main.getClass().getName() + " (" + app.getString(R.string.app_name)
                + "), WeChat api for " + ((WXApiStandIn) WXEntryActivity.api).appId);

        // WeChat login
        WXEntryActivity.OnLogin();
        SendAuth.Req auth = (SendAuth.Req) lastSent();
        say("OnLogin asked WeChat for scope " + auth.scope + ", state " + auth.state);
        // CODE-1 is registered before the OK answer that carries the same code is delivered.
        weChat.registerUser("CODE-1", "openid-1", "Player One", 1, "http://img.example/p1.png");
        weChatAnswers(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_OK, "CODE-1");
        // A cancelled answer with a code that was never registered; the count printed next is the
        // total of native calls the game has received so far.
        weChatAnswers(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_USER_CANCEL, "CODE-2");
        say("after a cancelled login the game got " + ShadowNativeSinfo.calls.size() + " call(s) in all");

        // WeChat share
        WXEntryActivity.OnShare("Join my room", "", "Room 8", "http://game.example/room/8", true);
        SendMessageToWX.Req share = (SendMessageToWX.Req) lastSent();
        say("OnShare sent " + share.message.mediaObject.getClass().getSimpleName() + " to scene " + share.scene);
        weChatAnswers(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, BaseResp.ErrCode.ERR_OK, null);
        // A blank 64x64 PNG in the cache directory serves as the shared image; try-with-resources
        // closes the stream before OnShare reads the file.
        File shot = new File(app.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WXEntryActivity.OnShare("", shot.getPath(), "", "", false);
        share = (SendMessageToWX.Req) lastSent();
        say("OnShare with an image sent " + share.message.mediaObject.getClass().getSimpleName() + " to scene " + share.scene);
        weChatAnswers(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, BaseResp.ErrCode.ERR_OK, null);

        // rule helpers
        say("shiSanShui -> " + QiQiUtils.getStringWithChangeMode(eChangeMode.PingYinToChinese, "shiSanShui")
                + ", 斗地主 -> " + QiQiUtils.getStringWithChangeMode(eChangeMode.ChineseToPingYin, "斗地主"));
        // The QiQiUtils results are printed as they come back; the run asserts nothing about them.
        say("rules: " + QiQiUtils.getDescribe(0, 10, 3, 2));

        // HTTP GET helper
        weChat.registerUser("CODE-3", "openid-3", "Player Three", 2, "http://img.example/p3.png");
        new HttpTask4Get() {
            @Override
            public void dealData(JSONObject jsonObject) {
                say("HttpTask4Get dealData " + jsonObject);
            }
        }.buildParams("appid", WXEntryActivity.appid).buildParams("secret", WXEntryActivity.appsecret)
                .buildParams("code", "CODE-3").buildParams("grant_type", "authorization_code")
                .execute(weChat.address() + "/sns/oauth2/access_token");
        MainLooper.idleFor(1000);

        // pay SDK
        payServer.registerMerchant("app-1", "merchant-key-01", "vector-0123")
                .offer(3, "WeChat", false, true).offer(12, "Bank", false, false);
        // Collects callback events so the run can wait until the pay-type listener has fired.
        List<String> events = new ArrayList<>();
        // The settings match the merchant just registered and stay within the validators' limits:
        // the 15-byte key is under 32, and the 11-byte vector is under 16.
        PayUtil payUtil = new PayUtil(main, "app-1", "merchant-key-01", "vector-0123", "jft",
                message -> say("onPayException " + message), true);
        TokenParam order = new TokenParam("user-1", "order-1", "100", "http://game.example/return",
                "http://game.example/notify", "20261217120000", "sign-1", "3");
        // getToken is asynchronous; the wait below ends when the listener adds "data" or after
        // 10000.
        payUtil.getToken(order, () -> events.add("data"));
        MainLooper.idleUntil(() -> !events.isEmpty(), 10000);
        // Read only after the listener has fired, so the list holds the types the server offered.
        for (PayTypeModel type : payUtil.getPayTypeModels()) {
            say("pay type " + type.getTypeid() + " " + type.getTypename() + " (" + type.getContactWay() + ")");
        }
        // The intent URI captured for type 3 is reused later, when its url extra is parsed for the
        // pay page step.
        payUtil.getPayParam(3);
        String page = started(main);
        say("WeChat pay opened " + page);
        payUtil.getPayStatus(status -> say("onPayStatus " + status));
        MainLooper.idleFor(1000);
        payUtil.getPayParam(12);
        say("bank pay started " + started(main));
        // The int overload takes the order and type 3 in a single call; the run prints it as
        // one-step pay.
        payUtil.getToken(order, 3);
        say("one-step pay opened " + started(main));
        // destroy runs before the page step, which builds its own PayWebViewActivity from the
        // saved URI.
        payUtil.destroy();

        // the pay page
        String url = Intent.parseUri(page, 0).getStringExtra("url");
        // The url extra from the type-3 intent feeds a new PayWebViewActivity.
        PayWebViewActivity payPage = Robolectric.buildActivity(PayWebViewActivity.class,
                new Intent(app, PayWebViewActivity.class).putExtra("url", url)).setup().get();
        // Simulates a link click on the page; the resulting start is read from the application
        // shadow, not from the page.
        payPage.click("alipays://platformapi/startapp?appId=20000067");
        MainLooper.idleFor(100);
        say("page click started " + shadowOf(app).getNextStartedActivity());
        // Granted before the invoke steps. If the qrcode folder is never created, list() returns
        // null and String.join at the end throws.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each payload is JSON holding paramList.url and paramList.type. It is encrypted with
        // CryptoUtils, Base64-encoded without line wrapping, and then made URL-friendly by mapping
        // + to -, / to _ and = to ~.
        for (String type : new String[]{"3", "4", "5"}) {
            String json = new JSONObject().put("paramList", new JSONObject()
                    .put("url", "weixin://wxpay/bizpayurl?pr=run" + type).put("type", type)).toString();
            payPage.invoke(Base64.encodeToString(CryptoUtils.encrypt(json, "", ""), Base64.NO_WRAP)
                    .replace("+", "-").replace("/", "_").replace("=", "~"));
            // started(payPage) reads the intents the page itself starts, unlike the click above.
            say("page invoke type " + type + " started " + started(payPage));
        }
        // isFinishing shows whether the invoke calls closed the page.
        say("QR images saved: " + String.join(", ", new File(Environment.getExternalStorageDirectory(), "qrcode").list())
                + "; pay page finishing: " + payPage.isFinishing());
        weChat.stop();
    }
}
