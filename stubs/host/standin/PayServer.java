/*
 * Stand-in for the pay server (a billing service that can't be reached here): a small local server
 * speaking the pay SDK's protocol. The JVM's http.proxyHost / http.proxyPort point the SDK's own
 * server addresses at it, and it answers by the request's path. Orders stay unpaid unless a test's
 * own call marks them paid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.pay.utils.CryptUtil;
import sdk.pay.utils.CryptoUtils;
import sdk.pay.utils.PayMD5Util;

/**
 * Answers each request by its path, after dropping any request whose host is in downHosts. The
 * server-list path is decrypted and answered with LIST_KEY plus a nonce, and each answer carries a
 * fresh nonce. Every other path needs a merchant registered under the query's appid, whose key and
 * vector must decrypt info. getToken and stepPay store the decrypted info as an order under tokens
 * "token-1", "token-2" and so on. The counter behind these tokens is not cleared by reset, so
 * token numbers keep rising across runs. getPayTypes hides each type's open flag, which
 * getPayParams hands out as "isopen".
 */
public class PayServer extends LocalHttpServer {
    /** the key the SDK's server list is encrypted with, before the nonce */
    private static final String LIST_KEY = "YOUR_KEY";
    private static final String[] ORDER_FIELDS = {"p1_usercode", "p2_order", "p3_money",
            "p4_returnurl", "p5_notifyurl", "p6_ordertime", "p7_sign", "p9_paymethod"};
    private static PayServer shared;

    /** the server addresses the list hands out, in order */
    public final String[] servers;
    /** when set, server-list requests fail */
    public volatile boolean listFails;
    /** hosts whose requests fail */
    public final Set<String> downHosts = ConcurrentHashMap.newKeySet();
    private final Map<String, Merchant> merchants = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokens = new AtomicInteger();

    public PayServer(String... servers) throws IOException {
        this.servers = servers;
    }

    /**
     * The one pay server of this JVM, its servers pay-1 and pay-2, with the JVM's HTTP proxy
     * pointed at it.
     */
    public static synchronized PayServer shared() throws IOException {
        if (shared == null) {
            shared = new PayServer("http://pay-1.example", "http://pay-2.example");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(shared.port()));
        }
        return shared;
    }

    /** forgets what the last run told it: failures, merchants, orders */
    public void reset() {
        listFails = false;
        downHosts.clear();
        merchants.clear();
        orders.clear();
        paid.clear();
        requests.clear();
    }

    public Merchant registerMerchant(String appId, String key, String vector) {
        Merchant merchant = new Merchant(key, vector);
        merchants.put(appId, merchant);
        return merchant;
    }

    /** a test's own call: the order of this token has been paid */
    public void markPaid(String token) {
        paid.add(token);
    }

    public int count(String path) {
        synchronized (requests) {
            return (int) requests.stream().filter(path::equals).count();
        }
    }

    public static class Merchant {
        final String key;
        final String vector;
        final Map<String, JSONObject> payTypes = new LinkedHashMap<>();

        Merchant(String key, String vector) {
            this.key = key;
            this.vector = vector;
        }

        /** offers a pay type; openInActivity sets the open flag "1" of its pay parameters */
        public Merchant offer(int typeId, String name, boolean pilotRun, boolean openInActivity) throws Exception {
            payTypes.put(String.valueOf(typeId), new JSONObject().put("typeid", String.valueOf(typeId))
                    .put("typename", name).put("remark", name + " pay").put("IsPilotRun", pilotRun ? "1" : "0")
                    .put("open", openInActivity ? "1" : "0"));
            return this;
        }
    }

    @Override
    protected String answer(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String host = exchange.getRequestURI().getHost();
        if (host != null && downHosts.contains(host)) {
            return null;
        }
        if (path.equals("/sdk/serverlistNew")) {
            return listFails ? null : serverList(query);
        }
        if (path.equals("/sdk/getPayStatus")) {
            String token = String.valueOf(query.get("token"));
            if (!orders.containsKey(token)) {
                return reply("fail", "unknown token");
            }
            return reply("success", paid.contains(token) ? "1" : "0");
        }
        Merchant merchant = merchants.get(String.valueOf(query.get("appid")));
        if (merchant == null) {
            return reply("0", "unknown appid");
        }
        JSONObject info = decrypt(merchant, query.get("info"));
        if (info == null) {
            return reply("0", "info can't be decrypted");
        }
        String base = "http://" + host;
        switch (path) {
            case "/sdk/getToken": {
                String missing = missingField(info);
                if (missing != null) {
                    return reply("0", "missing " + missing);
                }
                return encrypted(merchant, new JSONObject().put("token", newOrder(info)).toString());
            }
            case "/sdk/getPayTypes": {
                if (!orders.containsKey(info.optString("token"))) {
                    return reply("0", "unknown token");
                }
                JSONArray types = new JSONArray();
                for (JSONObject type : merchant.payTypes.values()) {
                    types.put(new JSONObject(type.toString()).put("open", null));
                }
                return encrypted(merchant, types.toString());
            }
            case "/sdk/getPayParams": {
                String token = info.optString("token");
                JSONObject type = merchant.payTypes.get(info.optString("paytypeid"));
                if (!orders.containsKey(token) || type == null) {
                    return reply("0", "unknown token or pay type");
                }
                return encrypted(merchant, new JSONObject().put("paramlist", params(base, token, type)).toString());
            }
            case "/sdk/stepPay": {
                String missing = missingField(info);
                JSONObject type = merchant.payTypes.get(info.optString("ext_paytype"));
                if (missing != null || type == null) {
                    return reply("0", missing != null ? "missing " + missing : "unknown pay type");
                }
                String token = newOrder(info);
                return encrypted(merchant, new JSONObject().put("token", token)
                        .put("paramlist", params(base, token, type)).toString());
            }
            default:
                return reply("0", "unknown path " + path);
        }
    }

    private String serverList(Map<String, String> query) throws Exception {
        String request = CryptUtil.decrypt(LIST_KEY + query.get("nonce"), String.valueOf(query.get("info")));
        if (request == null) {
            return reply("0", "info can't be decrypted");
        }
        String system = new JSONObject(request).getString("SysFlag");
        String nonce = PayMD5Util.getMD5(UUID.randomUUID().toString());
        String nextSync = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + 3600 * 1000L));
        JSONObject msg = new JSONObject().put("name", system).put("nextSync", nextSync)
                .put("servers", new JSONArray(servers));
        return new JSONObject().put("flag", "1").put("nonce", nonce)
                .put("msg", CryptUtil.encrypt(LIST_KEY + nonce, msg.toString())).toString();
    }

    private String newOrder(JSONObject info) {
        String token = "token-" + tokens.incrementAndGet();
        orders.put(token, info);
        return token;
    }

    private static String missingField(JSONObject info) {
        for (String field : ORDER_FIELDS) {
            if (info.optString(field).isEmpty()) {
                return field;
            }
        }
        return null;
    }

    private static JSONArray params(String base, String token, JSONObject type) throws Exception {
        String page = base + "/pay/page?token=" + token + "&type=" + type.getString("typeid");
        return new JSONArray()
                .put(new JSONObject().put("paramcode", "img").put("paramvalue", page))
                .put(new JSONObject().put("paramcode", "isopen").put("paramvalue", type.getString("open")))
                .put(new JSONObject().put("paramcode", "payToken").put("paramvalue", token));
    }

    /** info as the SDK sends it: Base64 with -, _ and ~, on one line */
    private static JSONObject decrypt(Merchant merchant, String info) {
        try {
            byte[] data = Base64.getDecoder().decode(info.replace('-', '+').replace('_', '/').replace('~', '='));
            byte[] plain = CryptoUtils.decrypt(data, merchant.key, merchant.vector);
            return plain == null ? null : new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String encrypted(Merchant merchant, String msg) throws Exception {
        String text = Base64.getEncoder().encodeToString(CryptoUtils.encrypt(msg, merchant.key, merchant.vector));
        return reply("1", text.replace('+', '-').replace('/', '_').replace('=', '~'));
    }

    private static String reply(String flag, String msg) throws Exception {
        return new JSONObject().put("flag", flag).put("msg", msg).toString();
    }
}
