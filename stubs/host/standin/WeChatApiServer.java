/*
 * Stand-in for the WeChat API server (/sns/oauth2/access_token and /sns/userinfo), which can't be
 * reached here. It knows only the users that the run registers, one per authorization code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatApiServer extends LocalHttpServer {
    private final String appId;
    private final String secret;
    private final Map<String, JSONObject> usersByCode = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();

    public WeChatApiServer(String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
    }

    /** WeChat hands out code for this user's authorization */
    public void registerUser(String code, String openid, String nickname, int sex, String headimgurl)
            throws Exception {
        usersByCode.put(code, new JSONObject().put("openid", openid).put("nickname", nickname)
                .put("sex", sex).put("headimgurl", headimgurl));
    }

    @Override
    protected String answer(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.equals("/sns/oauth2/access_token")) {
            JSONObject user = usersByCode.remove(String.valueOf(query.get("code")));
            if (!appId.equals(query.get("appid")) || !secret.equals(query.get("secret"))) {
                return error(40125, "invalid appsecret");
            }
            if (!"authorization_code".equals(query.get("grant_type")) || user == null) {
                return error(40029, "invalid code");
            }
            String token = UUID.randomUUID().toString();
            usersByToken.put(token, user);
            // Unlike WeChat, whose access_token reply also carries a refresh_token, this stub
            // returns none, so nothing here can renew the token.
            return new JSONObject().put("access_token", token).put("expires_in", 7200)
                    .put("openid", user.getString("openid")).put("scope", "snsapi_userinfo").toString();
        }
        if (path.equals("/sns/userinfo")) {
            JSONObject user = usersByToken.get(String.valueOf(query.get("access_token")));
            if (user == null || !user.getString("openid").equals(query.get("openid"))) {
                return error(40001, "invalid credential, access_token is invalid");
            }
            // WeChat's userinfo reply also carries province, city, country and privilege, but this
            // stub returns only the four fields that registerUser stored.
            return user.toString();
        }
        return error(40066, "invalid url");
    }

    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("errcode", code).put("errmsg", message).toString();
    }
}
