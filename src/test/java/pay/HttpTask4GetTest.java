/*
 * Runs HttpTask4Get against a local WeChatApiServer. Chained buildParams calls add pairs to a base
 * URL that already has a query, execute sends the request, and the parsed JSON reply goes to the
 * overridden dealData, which collects it in dealt. One test uses a registered code so the token
 * endpoint answers; the other stops the server first to show that a failed connection never
 * reaches dealData.
 */
package pay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import bh.chess.dandan.com.wxapi.WXEntryActivity;
import standin.MainLooper;
import standin.WeChatApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTask4GetTest {
    private WeChatApiServer server;
    /**
     * It is filled by dealData and read after the main looper has been idled.
     */
    private final List<JSONObject> dealt = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new WeChatApiServer(WXEntryActivity.appid, WXEntryActivity.appsecret);
        server.registerUser("CODE7", "openid-7", "Seven", 2, "http://img.example/7.png");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpTask4Get task() {
        return new HttpTask4Get() {
            @Override
            public void dealData(JSONObject jsonObject) {
                dealt.add(jsonObject);
            }
        };
    }

    @Test
    public void paramsAreAppendedAndTheAnswerReachesDealData() throws Exception {
        // The base URL already holds appid, so the built pairs must join its query with & for the
        // server to accept the code CODE7 and reply with openid-7.
        task().buildParams("secret", WXEntryActivity.appsecret).buildParams("code", "CODE7")
                .buildParams("grant_type", "authorization_code")
                .execute(server.address() + "/sns/oauth2/access_token?appid=" + WXEntryActivity.appid);

        // The test idles the main looper until dealData has run, for up to 10 seconds.
        assertTrue(MainLooper.idleUntil(() -> !dealt.isEmpty(), 10000));
        assertEquals("openid-7", dealt.get(0).getString("openid"));
    }

    @Test
    public void anUnreachableServerGivesNoData() {
        String address = server.address();
        // The server is stopped before the request so the connection is refused; 500 ms is given
        // for any callback to fire wrongly.
        server.stop();
        task().buildParams("k", "v").execute(address + "/sns/userinfo");
        MainLooper.idleFor(500);
        assertTrue(dealt.isEmpty());
    }
}
