package sdk.pay.constant;

import org.json.JSONArray;

/**
 * SDK的常量与共享数据
 */
public class PayConstants {
    /**
     * 服务器列表
     */
    public static JSONArray servers;
}
