/*
 * Drives the WeChat login and share flow of WXEntryActivity under Robolectric, with its token and
 * user requests answered by a local WeChatApiServer. Before each test the native-call log is
 * cleared and the static api is reset, and AppActivity is launched, which leaves a fresh api whose
 * sent requests the tests read back. WeChat's replies are played by starting WXEntryActivity with
 * an intent carrying type, error code and code extras. Results are checked in two places: the
 * ShadowNativeSinfo call log, polled on the main looper, and the server's log of request paths.
 */
package bh.chess.dandan.com.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import bh.chess.dandan.com.AppActivity;
import standin.MainLooper;
import standin.ShadowNativeSinfo;
import standin.WeChatApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private WeChatApiServer server;

    @Before
    public void startApp() throws Exception {
        server = new WeChatApiServer(WXEntryActivity.appid, WXEntryActivity.appsecret);
        // apiHost is set before AppActivity starts so that every request made during the test goes
        // to this server's port.
        WXEntryActivity.apiHost = server.address();
        ShadowNativeSinfo.calls.clear();
        // Clearing api means the launch below must create it again; the first test checks that the
        // new one carries appid.
        WXEntryActivity.api = null;
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private BaseReq lastRequest() {
        List<BaseReq> sent = ((WXApiStandIn) WXEntryActivity.api).sentRequests;
        // Takes the newest request; it throws if nothing has been sent yet.
        return sent.get(sent.size() - 1);
    }

    /** plays WeChat answering: it starts WXEntryActivity with its answer */
    private void weChatAnswers(int type, int errCode, String code) {
        // code may be null, as the share answer passes, since only login answers carry one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(WXApiStandIn.EXTRA_TYPE, type)
                .putExtra(WXApiStandIn.EXTRA_ERR_CODE, errCode)
                .putExtra(WXApiStandIn.EXTRA_CODE, code);
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void loginReturnsTheUserToTheGame() throws Exception {
        assertEquals(WXEntryActivity.appid, ((WXApiStandIn) WXEntryActivity.api).appId);
        WXEntryActivity.OnLogin();
        SendAuth.Req req = (SendAuth.Req) lastRequest();
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("carjob_wx_login", req.state);

        // The server will trade CODE1 for these fields; the expected callback lists them as code,
        // name, avatar, openid and then the number 1.
        server.registerUser("CODE1", "openid-1", "Nick", 1, "http://img.example/1.png");
        weChatAnswers(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_OK, "CODE1");

        // The callback waits on the server's replies, so the looper is polled for up to 10 seconds
        // instead of asserting at once.
        assertTrue(MainLooper.idleUntil(() -> !ShadowNativeSinfo.calls.isEmpty(), 10000));
        assertEquals(Arrays.asList("codereturn(CODE1, Nick, http://img.example/1.png, openid-1, 1)"),
                ShadowNativeSinfo.calls);
    }

    @Test
    public void deniedCancelledOrUnknownLoginsReachNoCallback() {
        weChatAnswers(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_AUTH_DENIED, "CODE2");
        weChatAnswers(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_USER_CANCEL, "CODE3");
        // Denied and cancelled answers must never reach the server; 200 ms of idling gives a stray
        // request time to show up.
        MainLooper.idleFor(200);
        assertTrue(server.requests.isEmpty());

        // An OK answer with a code the server never issued still calls the token endpoint, but the
        // failed exchange must end there, with no second path logged and no callback recorded.
        weChatAnswers(ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_OK, "NOT-ISSUED");
        assertTrue(MainLooper.idleUntil(() -> !server.requests.isEmpty(), 10000));
        // This extra idle lets any follow-up request arrive before the path list is compared.
        MainLooper.idleFor(300);
        assertEquals(Arrays.asList("/sns/oauth2/access_token"), server.requests);
        assertTrue(ShadowNativeSinfo.calls.isEmpty());
    }

    @Test
    public void shareSendsThePageOrImageAndReportsSuccess() throws Exception {
        // With the last argument false and an empty second argument, a webpage goes to the chat
        // scene, titled by the third argument and described by the first.
        WXEntryActivity.OnShare("come and play", "", "Room 42", "http://game.example/room/42", false);
        SendMessageToWX.Req page = (SendMessageToWX.Req) lastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, page.scene);
        assertEquals("http://game.example/room/42", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals("Room 42", page.message.title);
        assertEquals("come and play", page.message.description);

        // A real PNG is written because the second argument of OnShare is a path to an image file
        // on disk.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WXEntryActivity.OnShare("", image.getPath(), "", "", true);
        SendMessageToWX.Req picture = (SendMessageToWX.Req) lastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, picture.scene);
        assertTrue(picture.message.mediaObject instanceof WXImageObject);
        assertTrue(picture.transaction.startsWith("img"));

        // The share answer is asserted without idling, so shareCallBack(1) must happen while the
        // activity is being set up, and it calls the server zero times.
        weChatAnswers(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, BaseResp.ErrCode.ERR_OK, null);
        assertEquals(Arrays.asList("shareCallBack(1)"), ShadowNativeSinfo.calls);
        assertTrue(server.requests.isEmpty());
    }
}
