/*
 * Mutable holder of one SDK session's state. It keeps the four developer settings from
 * setPayParams, the current token, pay type, two flags and the pay-type list, and nine parameters
 * issued by the server. clearPayParams resets only the server-issued group. The developer
 * settings, token, type, flags and list survive it.
 */
package sdk.pay.model;

import java.util.List;

/**
 * 开发者配置信息与当前支付的状态
 */
public class PayConfig {
    /**
     * Developer settings: they are written only through setPayParams and have no separate setters.
     */
    private String appId;
    private String key;
    private String vector;
    private String systemName;

    /**
     * Per-payment state: payType defaults to 0 and both flags to false until they are set.
     */
    private String token;
    private int payType;
    private boolean pilotRun;
    private boolean paying;
    private List<PayTypeModel> payTypeList;

    /**
     * 服务器paramlist中下发的支付参数
     */
    private String imgId;
    private String plugin;
    private String payToken;
    private String wxAppId;
    private String img;
    private String json;
    /**
     * aliUrl is the only server-issued field here that has no counterpart in CachedPayParams.
     */
    private String aliUrl;
    private String sdkFlag;
    private String isOpen;

    /**
     * @param params appId, key, vector, systemName
     */
    public void setPayParams(String... params) {
        // Needs at least four values; fewer throws ArrayIndexOutOfBoundsException, and values past
        // the fourth are ignored. Nothing is validated here. KeyValidator and VectorValidator hold
        // the byte limits that CryptoUtils requires, 32 for the key and 16 for the vector.
        appId = params[0];
        key = params[1];
        vector = params[2];
        systemName = params[3];
    }

    /**
     * 清除服务器下发的支付参数
     */
    public void clearPayParams() {
        // Resets all nine server-issued fields to null. The developer settings, token, payType,
        // pilotRun, paying and payTypeList keep their values.
        imgId = null;
        plugin = null;
        payToken = null;
        wxAppId = null;
        img = null;
        json = null;
        aliUrl = null;
        sdkFlag = null;
        isOpen = null;
    }

    public String getAppId() {
        return appId;
    }

    public String getKey() {
        return key;
    }

    public String getVector() {
        return vector;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public boolean isPilotRun() {
        return pilotRun;
    }

    public void setPilotRun(boolean pilotRun) {
        this.pilotRun = pilotRun;
    }

    public boolean isPaying() {
        return paying;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list change this
     * config.
     */
    public List<PayTypeModel> getPayTypeList() {
        return payTypeList;
    }

    public void setPayTypeList(List<PayTypeModel> payTypeList) {
        this.payTypeList = payTypeList;
    }

    public String getImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getAliUrl() {
        return aliUrl;
    }

    public void setAliUrl(String aliUrl) {
        this.aliUrl = aliUrl;
    }

    public String getSdkFlag() {
        return sdkFlag;
    }

    public void setSdkFlag(String sdkFlag) {
        this.sdkFlag = sdkFlag;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }
}
