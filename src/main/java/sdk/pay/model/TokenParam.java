/*
 * Immutable order data for a token request: eight strings fixed at construction and exposed
 * through getters. getTokenParams serializes them into a JSONObject whose keys equal the field
 * names. There is no p8 field; the numbering jumps from p7_sign to p9_paymethod.
 */
package sdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求token的订单参数
 */
public class TokenParam {
    private final String p1_usercode;
    private final String p2_order;
    private final String p3_money;
    private final String p4_returnurl;
    private final String p5_notifyurl;
    private final String p6_ordertime;
    private final String p7_sign;
    private final String p9_paymethod;

    /**
     * Every argument is a String in p1 to p9 order, so money is text, such as "100" in AppRun, and
     * the compiler cannot catch swapped positions.
     */
    public TokenParam(String p1_usercode, String p2_order, String p3_money, String p4_returnurl,
                      String p5_notifyurl, String p6_ordertime, String p7_sign, String p9_paymethod) {
        this.p1_usercode = p1_usercode;
        this.p2_order = p2_order;
        this.p3_money = p3_money;
        this.p4_returnurl = p4_returnurl;
        this.p5_notifyurl = p5_notifyurl;
        this.p6_ordertime = p6_ordertime;
        this.p7_sign = p7_sign;
        this.p9_paymethod = p9_paymethod;
    }

    public String getP1_usercode() {
        return p1_usercode;
    }

    public String getP2_order() {
        return p2_order;
    }

    public String getP3_money() {
        return p3_money;
    }

    public String getP4_returnurl() {
        return p4_returnurl;
    }

    public String getP5_notifyurl() {
        return p5_notifyurl;
    }

    public String getP6_ordertime() {
        return p6_ordertime;
    }

    public String getP7_sign() {
        return p7_sign;
    }

    public String getP9_paymethod() {
        return p9_paymethod;
    }

    /**
     * @return 订单参数组成的JSONObject
     */
    public JSONObject getTokenParams() throws JSONException {
        // A new object is built on every call. With org.json, putting a null value leaves that key
        // out, so a null field produces no entry rather than a JSON null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("p1_usercode", p1_usercode);
        jsonObject.put("p2_order", p2_order);
        jsonObject.put("p3_money", p3_money);
        jsonObject.put("p4_returnurl", p4_returnurl);
        jsonObject.put("p5_notifyurl", p5_notifyurl);
        jsonObject.put("p6_ordertime", p6_ordertime);
        jsonObject.put("p7_sign", p7_sign);
        jsonObject.put("p9_paymethod", p9_paymethod);
        return jsonObject;
    }

    /**
     * Prints every field, including p7_sign.
     */
    @Override
    public String toString() {
        return "TokenParam{p1_usercode=" + p1_usercode + ", p2_order=" + p2_order
                + ", p3_money=" + p3_money + ", p4_returnurl=" + p4_returnurl
                + ", p5_notifyurl=" + p5_notifyurl + ", p6_ordertime=" + p6_ordertime
                + ", p7_sign=" + p7_sign + ", p9_paymethod=" + p9_paymethod + "}";
    }
}
