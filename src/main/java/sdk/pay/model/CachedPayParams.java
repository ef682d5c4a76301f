/*
 * Immutable snapshot of eight pay parameters issued by the server. All are strings, fixed in the
 * constructor and read through getters. The set matches PayConfig's server-issued fields except
 * aliUrl.
 */
package sdk.pay.model;

/**
 * 同一个token同一种支付方式二次支付时复用的支付参数
 */
public class CachedPayParams {
    private final String plugin;
    private final String img;
    private final String isOpen;
    private final String wxAppId;
    private final String payToken;
    private final String sdkFlag;
    private final String imgId;
    private final String json;

    /**
     * The argument order differs from PayConfig's field order, with plugin first and json last.
     * All eight are Strings, so a swapped pair still compiles.
     */
    public CachedPayParams(String plugin, String img, String isOpen, String wxAppId,
                           String payToken, String sdkFlag, String imgId, String json) {
        this.plugin = plugin;
        this.img = img;
        this.isOpen = isOpen;
        this.wxAppId = wxAppId;
        this.payToken = payToken;
        this.sdkFlag = sdkFlag;
        this.imgId = imgId;
        this.json = json;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getImg() {
        return img;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getSdkFlag() {
        return sdkFlag;
    }

    public String getImgId() {
        return imgId;
    }

    public String getJson() {
        return json;
    }

    /**
     * Prints every field in full, including payToken and json.
     */
    @Override
    public String toString() {
        return "CachedPayParams{plugin=" + plugin + ", img=" + img + ", isOpen=" + isOpen
                + ", wxAppId=" + wxAppId + ", payToken=" + payToken + ", sdkFlag=" + sdkFlag
                + ", imgId=" + imgId + ", json=" + json + "}";
    }
}
