/*
 * Holds the server base in use and its five endpoint URLs as process-wide static state; the URL
 * fields stay null until setServer runs.
 */
package sdk.pay.constant;

/**
 * 当前使用的服务器及其接口地址
 */
public class ServerConfig {
    public static String currentServer;
    public static String defaultServer;
    public static String tokenUrl;
    public static String payTypesUrl;
    public static String payParamsUrl;
    public static String stepPayUrl;
    public static String payStatusUrl;

    /**
     * Appends fixed paths to the base, so a base ending in a slash yields a double slash;
     * defaultServer is never touched here.
     */
    public static void setServer(String server) {
        currentServer = server;
        tokenUrl = server + "/sdk/getToken";
        payTypesUrl = server + "/sdk/getPayTypes";
        payParamsUrl = server + "/sdk/getPayParams";
        stepPayUrl = server + "/sdk/stepPay";
        payStatusUrl = server + "/sdk/getPayStatus";
    }
}
