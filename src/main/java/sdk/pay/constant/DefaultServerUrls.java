/*
 * Holds four fixed server base addresses, one for each system name that SystemValidator accepts:
 * jft, yhb, yzf and wsf.
 */
package sdk.pay.constant;

/**
 * 各支付系统的默认服务器，服务器列表无法获取时使用
 */
public class DefaultServerUrls {
    public static final String JFT = "http://pay-a.example";
    public static final String YHB = "http://pay-b.example";
    public static final String YZF = "http://pay-c.example";
    public static final String WSF = "http://pay-d.example";
}
