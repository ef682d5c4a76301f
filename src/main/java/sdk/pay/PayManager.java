/*
 * Drives a payment flow whose network steps run on a private background HandlerThread, selected by
 * message codes, while launching the pay page is posted to the UI thread. Before a token or
 * one-step request, syncServers reads an encrypted server list cached in SharedPreferences. When
 * that list is missing, stale or for another system name, initServices fetches a new one, and
 * getServices then re-enters the chain with a continuation flag. The two-stage path runs
 * getToken(listener), then the token request, pay types, getPayParam, doGetParams and finally
 * payRunnable; the one-step path runs getToken(payType) and stepPay, whose single response carries
 * both token and params. The steps share payConfig, prefs, payCache (keyed by token plus pay
 * type), the static tokenParam and the static ServerConfig fields. Transport failures move to the
 * next cached server through setNextApi.
 */
package sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.DefaultServerUrls;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.ServerConfig;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.CachedPayParams;
import sdk.pay.model.IntentPayLauncher;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.AppCheckUtils;
import sdk.pay.utils.CryptUtil;
import sdk.pay.utils.PayMD5Util;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.Logger;
import sdk.pay.utils.NetworkUtils;
import sdk.pay.utils.ToastUtils;

/**
 * Each step runs as a handler message on handlerThread, and postRequest callbacks continue the
 * flow by queuing the next message, so no step blocks the caller's thread. Code that touches views
 * or starts activities is passed to activity.runOnUiThread.
 */
final class PayManager extends BasePay {
    /**
     * getPayStatus(listener)请求了一次支付状态查询
     */
    private volatile boolean payStatusPending;

    /**
     * When any of the four credentials is empty, nothing is stored, the instance is not marked
     * initialized, and setPayParam must be called later. The system name is lower-cased because
     * getServerUrl and getSystemKey compare lower-case names.
     */
    PayManager(Activity activity, String appId, String key, String vector, String paySystemName, PayUtilCallBack payUtilCallBack, boolean isDebug) {
        super(activity, payUtilCallBack, isDebug);
        Logger.info("version code = 2.3.2.1");
        ErrorReporter.getInstance().init(activity.getApplicationContext());

        // The thread must be started before getLooper() is called, because HandlerThread returns a
        // looper only once its thread is running. PayHandler is bound to that looper, so every
        // handled message runs off the UI thread.
        handlerThread = new HandlerThread(PayManager.class.getSimpleName());
        handlerThread.start();
        handler = new PayHandler(handlerThread.getLooper());

        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(vector) && !TextUtils.isEmpty(paySystemName)) {
            setPayParam(appId, key, vector, paySystemName.toLowerCase());
        }
    }

    /**
     * Copies each {paramcode, paramvalue} row of the server's paramlist into the matching
     * payConfig field. Unknown codes are skipped, and a repeated code overwrites the earlier
     * value. For example,
     * [{"paramcode":"img","paramvalue":"U"},{"paramcode":"isopen","paramvalue":"1"}] sets img to U
     * and isOpen to "1". A row missing either key makes getString throw JSONException, which every
     * caller catches and reports as bad data.
     */
    private void applyParams(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject childJsonObject = jsonArray.getJSONObject(i);
            String paramcode = childJsonObject.getString("paramcode");
            String paramvalue = childJsonObject.getString("paramvalue");
            switch (paramcode) {
                case "imgid":
                    payConfig.setImgId(paramvalue);
                    break;
                case "plugin":
                    payConfig.setPlugin(paramvalue);
                    break;
                case "payToken":
                    payConfig.setPayToken(paramvalue);
                    break;
                case "wxappid":
                    payConfig.setWxAppId(paramvalue);
                    break;
                case "img":
                    payConfig.setImg(paramvalue);
                    break;
                case "json":
                    payConfig.setJson(paramvalue);
                    break;
                case "aliurl":
                    payConfig.setAliUrl(paramvalue);
                    break;
                case "sdkflag":
                    payConfig.setSdkFlag(paramvalue);
                    break;
                case "isopen":
                    payConfig.setIsOpen(paramvalue);
                    break;
            }
        }
    }

    /**
     * 同步服务器
     */
    private boolean syncServers(String tag, boolean continueFlag, boolean isStep) {
        // Decides whether a token or step request may go out now, returning true to proceed and
        // false otherwise. The cached blob PaySdkMsg is decrypted with the fixed key prefix joined
        // to PaySdkNonce, and it yields nextSync, servers and name. With continueFlag false (a
        // fresh user request), a stale or unusable list starts initServices and returns false; the
        // flow resumes later through sendGetTokenMessage with continueFlag true. With continueFlag
        // true, no refetch happens: the cached line is applied if present and the method returns
        // true.
        boolean result = false;
        String msg = prefs.getString("PaySdkMsg", null);
        String nonce = prefs.getString("PaySdkNonce", null);

        JSONObject msgObject;
        JSONArray serverArray = null;
        String nextSync = null;
        try {
            // With no cached blob, serverArray and nextSync stay null, which forces a refresh on
            // the first pass and means "use whatever server is set" on the continuation pass.
            if (!TextUtils.isEmpty(msg)) {
                String info = CryptUtil.decrypt("YOUR_KEY" + nonce, msg);
                if (!TextUtils.isEmpty(info)) {
                    if (isJsonObject(info)) {
                        msgObject = new JSONObject(info);
                        Logger.debug(" msgObject = " + msgObject.toString());
                        nextSync = msgObject.getString("nextSync");
                        serverArray = msgObject.getJSONArray("servers");
                        String name = msgObject.getString("name");
                        // A cached list fetched for a different system name, compared
                        // case-insensitively, is dropped so this system never calls another
                        // system's servers.
                        if (!name.toUpperCase().equals(payConfig.getSystemName().toUpperCase())) {
                            clearPrefs();
                            serverArray = null;
                            nextSync = null;
                        }
                    } else {
                        clearPrefs();
                    }
                } else {
                    clearPrefs();
                    // On the continuation pass, the blob just stored by getServices could not be
                    // decrypted, so the flow stops with an error here instead of going back into
                    // initServices.
                    if (continueFlag) {
                        notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                        return result;
                    }
                }
            }

            if (continueFlag) {
                // Applies the line stored in PaySdkServersCurrent, defaulting to 0. For example,
                // with three servers and a stored index of 1, server[1] becomes current.
                // PaySdkServersSum is saved so setNextApi knows where the last index is.
                if (serverArray != null && !TextUtils.isEmpty(nextSync)) {
                    Logger.debug(tag + " servers = " + serverArray);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PaySdkServersSum", serverArray.length());

                    int currentLine = prefs.getInt("PaySdkServersCurrent", 0);
                    ServerConfig.setServer((String) serverArray.get(currentLine));
                    editor.putInt("PaySdkServersCurrent", currentLine);
                    editor.apply();
                    result = true;
                } else {
                    // With no list after a fetch (for example after useDefaultServer), the request
                    // still proceeds against the server ServerConfig already holds.
                    Logger.trace(tag + " servers = null");
                    result = true;
                }
            } else {
                boolean needRefresh = false;
                if (!TextUtils.isEmpty(nextSync)) {
                    // nextSync must have the form yyyy-MM-dd HH:mm:ss and is read in the device's
                    // default time zone. The list counts as stale once the current time reaches
                    // it, and a malformed value raises ParseException, which is handled below.
                    long nextSyncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(nextSync).getTime();
                    needRefresh = new Date().getTime() >= nextSyncTime;
                } else {
                    // A cached list without a nextSync value is always refetched.
                    needRefresh = true;
                }
                if (needRefresh) {
                    initServices(isStep);
                } else {
                    // A list whose first entry is empty is treated as unusable and fetched again.
                    if (TextUtils.isEmpty((String) serverArray.get(0))) {
                        // init services task
                        initServices(isStep);
                    } else {
                        // The stored line is applied only when no server is set yet in this
                        // process, so a line already chosen (for example by setNextApi) is not
                        // overwritten on later requests.
                        if (TextUtils.isEmpty(ServerConfig.currentServer)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("PaySdkServersSum", serverArray.length());

                            int currentLine = prefs.getInt("PaySdkServersCurrent", 0);
                            ServerConfig.setServer((String) serverArray.get(currentLine));
                            editor.putInt("PaySdkServersCurrent", currentLine);
                            editor.apply();
                        }
                        result = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(tag + " JSONParse failure = " + e.getMessage());
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            ErrorReporter.getInstance().report(tag + " JSONParse failure = " + e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error(tag + " syncParse failure = " + e.getMessage());
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            ErrorReporter.getInstance().report(tag + " syncParse failure = " + e.getMessage());
        }
        return result;
    }

    /**
     * Pay type 3 needs WeChat installed and type 4 needs Alipay installed; every other type
     * passes. For type 4 during a pilot run, a missing Alipay only clears the pilot flag and
     * returns false without notifying the listener. This is why fetchPayTypes falls back to the
     * undelayed pay-data message when the app is absent.
     */
    private boolean checkPayAvailable(int payType) {
        boolean result = false;
        if (payType == 3 && !AppCheckUtils.isWeChatInstalled(activity)) {
            Logger.trace("getPayParam Find Not WeChat");
            notifyException(PayExceptionType.WECHAT_NOT_AVAILABLE.getMessage());
        } else if (payType == 4 && !AppCheckUtils.isAliPayInstalled(activity)) {
            if (payConfig.isPilotRun()) {
                payConfig.setPilotRun(false);
            } else {
                Logger.trace("getPayParam Find Not AliPay");
                notifyException(PayExceptionType.ALIPAY_NOT_AVAILABLE.getMessage());
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Maps message codes to steps: 1 pay types, 2 pay params, 4 UI launch, 8 deliver pay data, 16
     * token, 32 pay status, 128 one-step pay. For 16 and 128, arg1 == 1 marks the continuation
     * after server-list resolution. Messages sent with sendEmptyMessage carry arg1 0, which means
     * a fresh request.
     */
    private class PayHandler extends Handler {
        PayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initGetPayType();
                    break;
                case 2:
                    doGetParams();
                    break;
                case 4:
                    runPayOnUi();
                    break;
                case 8:
                    notifyPayData();
                    break;
                case 16:
                    doGetToken(msg.arg1 == 1);
                    break;
                case 32:
                    checkPayStatus();
                    break;
                case 128:
                    doStep(msg.arg1 == 1);
                    break;
            }
        }
    }

    /**
     * Resumes the interrupted request after a server-list fetch or fallback. arg1 is 1 so
     * syncServers takes its continueFlag branch and does not start another fetch. isStep picks 128
     * (one-step pay) or 16 (token).
     */
    private void sendGetTokenMessage(boolean isStep) {
        if (isStep) {
            sendMessageWithArg(128, 1);
        } else {
            sendMessageWithArg(16, 1);
        }
    }

    /**
     * Returns the query "?appid=<appId>&info=<encrypted json>" that is appended to the token or
     * stepPay URL. It returns null when the token fields are incomplete, the JSON cannot be built,
     * or encryption yields an empty string, and callers then send nothing.
     */
    private String buildTokenOrStepUrl(boolean isStep) {
        Logger.info("initTokenOrStepParams start params = " + tokenParam.toString());
        if (!checkTokenParams()) {
            Logger.error((isStep ? "Step" : "Get Token") + " Params is error!");
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            return null;
        }

        String infoFields = "?appid=" + payConfig.getAppId() + "&info=";
        String infoValue = null;
        JSONObject jsonObject = composeTokenJson(isStep);
        if (jsonObject == null) {
            return null;
        }

        Logger.verbose((isStep ? "Step" : "Get Token") + " object = " + jsonObject.toString());
        // Android's JSONObject.toString() writes "/" as "\/". The replace turns it back, so values
        // such as the return and notify URLs are encrypted with plain slashes.
        String encryptParams = encryptParam(isStep ? "stepPay" : "getToken", jsonObject.toString().replace("\\/", "/"));
        if (!TextUtils.isEmpty(encryptParams)) {
            infoValue = infoFields + encryptParams;
        }
        return infoValue;
    }

    // 通过sysFlag获取不同平台postUrl
    private String getServerUrl(String name) {
        // Maps the system name, case-insensitively, to its server-list endpoint. Any name other
        // than the four listed returns null.
        String lowerCase = name.toLowerCase();
        if (lowerCase.equals("jft")) {
            return "http://servers-a.example/sdk/serverlistNew";
        } else if (lowerCase.equals("yhb")) {
            return "http://servers-b.example/sdk/serverlistNew";
        } else if (lowerCase.equals("yzf")) {
            return "http://servers-c.example/sdk/serverlistNew";
        } else if (lowerCase.equals("wsf")) {
            return "http://servers-d.example/sdk/serverlistNew";
        }
        return null;
    }

    /**
     * Builds the token or step payload by adding to tokenParam's JSON the SDK version, a device
     * description, the package name, and for the one-step path the chosen pay type. The phone
     * number is read only when READ_PHONE_STATE is granted and a SIM serial is readable. If the
     * platform throws SecurityException, the number stays empty and the payload is still sent. Any
     * JSONException returns null after notifying the listener.
     */
    private JSONObject composeTokenJson(boolean isStep) {
        JSONObject jsonObject = null;
        try {
            jsonObject = tokenParam.getTokenParams();
            jsonObject.put("ext_sdkversion", "2.3.2.1");//sdk版本号
            String CUSTOM_MODEL = Build.MODEL; //获取当前手机型号
            int CUSTOM_SDK_INT = Build.VERSION.SDK_INT;//获取当前SDK版本号
            String CUSTOM_RELEASE = Build.VERSION.RELEASE;//获取当前系统版本
            String CUSTOM_FAC = Build.MANUFACTURER;//获取当前手机品牌
            boolean hasPermission = activity.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            String CUSTOM_TELE = "";
            if (hasPermission) {
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    boolean hasSimSerial = !TextUtils.isEmpty(telephonyManager.getSimSerialNumber());
                    CUSTOM_TELE = hasSimSerial ? telephonyManager.getLine1Number() : "";//获取本机电话号码
                } catch (SecurityException e) {
                    // Android 10起仅系统应用可读取SIM序列号
                    Logger.warn("composeTokenJson SecurityException = " + e.getMessage());
                }
            }
            // This gives a line such as "MODEL=M SDK=29 RELEASE=10 FAC=F TELEPHONE=" when no
            // number can be read.
            String ext_device = String.format("MODEL=%s SDK=%d RELEASE=%s FAC=%s TELEPHONE=%s",
                    CUSTOM_MODEL, CUSTOM_SDK_INT, CUSTOM_RELEASE, CUSTOM_FAC, CUSTOM_TELE);
            jsonObject.put("ext_device", ext_device);//手机设备
            jsonObject.put("packagename", activity.getPackageName());
            if (isStep) {
                jsonObject.put("ext_paytype", payConfig.getPayType());
            }
        } catch (JSONException e) {
            Logger.error("composeTokenJson JSONException = " + e.getMessage());
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            e.printStackTrace();
            ErrorReporter.getInstance().report("composeTokenJson JSONException = " + e.getMessage());
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Checks network availability before queuing message 128. Because the message has arg1 0,
     * doStep starts from the fresh-request branch of syncServers.
     */
    private void requestStep() {
        boolean isNetConnect = NetworkUtils.isNetworkAvailable(activity);
        if (isNetConnect) {
            handler.sendEmptyMessage(128);
        } else {
            Logger.trace("getToken network not available");
            notifyException(PayExceptionType.NET_WORK_NOT_AVAILABLE.getMessage());
        }
    }

    private void setToken(String token) {
        payConfig.setToken(token);
    }

    /**
     * Returns the default server entry from DefaultServerUrls for the system name, matched
     * case-insensitively, or null for an unknown name. setPayParam stores the result as
     * ServerConfig.defaultServer, which useDefaultServer falls back to.
     */
    private String getSystemKey(String name) {
        String key = null;
        String lowerCase = name.toLowerCase();
        if (lowerCase.equals("jft")) {
            key = DefaultServerUrls.JFT;
        } else if (lowerCase.equals("yhb")) {
            key = DefaultServerUrls.YHB;
        } else if (lowerCase.equals("yzf")) {
            key = DefaultServerUrls.YZF;
        } else if (lowerCase.equals("wsf")) {
            key = DefaultServerUrls.WSF;
        }
        return key;
    }

    /**
     * The one-step counterpart of sendTokenRequest: it builds the query with the pay type included
     * and hands it to stepPay.
     */
    private void sendStepRequest() {
        String infoValue = buildTokenOrStepUrl(true);
        if (infoValue != null) {
            stepPay(infoValue);
        }
    }

    /**
     * Token and step requests need all eight listed TokenParam fields to be non-empty. Otherwise
     * buildTokenOrStepUrl reports a data error and sends nothing.
     */
    private boolean checkTokenParams() {
        return allNotEmpty(
                tokenParam.getP1_usercode(), tokenParam.getP2_order(), tokenParam.getP3_money(),
                tokenParam.getP4_returnurl(), tokenParam.getP5_notifyurl(), tokenParam.getP6_ordertime(),
                tokenParam.getP9_paymethod(), tokenParam.getP7_sign());
    }

    /**
     * Queues message 1 so the pay-type request runs on the handler thread rather than in the
     * OkHttp callback that obtained the token.
     */
    private void requestPayTypes() {
        handler.sendEmptyMessage(1);
    }

    private void requestUiPay() {
        sendEmptyMessage(4);
    }

    /**
     * payRunnable touches the WebView and starts activities, so it is posted to the UI thread
     * rather than run on the handler thread that received message 4.
     */
    private void runPayOnUi() {
        activity.runOnUiThread(payRunnable);
    }

    /**
     * Both flags must be set: isPaying is set by payRunnable and payStatusPending by getPayStatus.
     * isPaying is cleared before the query, so further getPayStatus calls send nothing until the
     * next launch. Without a token, no request is made and no status is reported.
     */
    private void checkPayStatus() {
        if (payConfig.isPaying() && payStatusPending) {
            payConfig.setPaying(false);
            Logger.trace("initPayStatus start");
            if (!TextUtils.isEmpty(payConfig.getToken())) {
                String getStatusUrl = ServerConfig.payStatusUrl + "?token=" + payConfig.getToken();
                Logger.info("initPayStatus url = " + getStatusUrl);
                fetchPayStatus(getStatusUrl);
            }
        }
    }

    /**
     * Launches payment from the params in payConfig by pay type. isOpen "1" opens
     * PayWebViewActivity with the img URL. Otherwise types 3, 4 and 11 load the URL in the shared
     * webView, and type 12 passes it to IntentPayLauncher. For types 3, 11 and 12, an empty URL
     * launches nothing and reports nothing. Type 4 reports PAY_ERROR when its non-activity branch
     * has no URL. Other types launch nothing but still mark paying.
     */
    private Runnable payRunnable = new Runnable() {

        @Override
        public void run() {
            String url = payConfig.getImg();
            String openUrl = payConfig.getIsOpen();
            Logger.info("pay url = " + url + " openUrl = " + openUrl + " tokenId = " + payConfig.getPayToken());
            // Marked paying before dispatch so a later getPayStatus can send its query.
            payConfig.setPaying(true);
            switch (payConfig.getPayType()) {
                case 3: {
                    if (!TextUtils.isEmpty(url)) {
                        if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                            PayWebViewActivity.startActivity(activity, url);
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                webView.loadPayUrl(url, false);
                            } else {
                                notifyException(PayExceptionType.PAY_ERROR.getMessage());
                                return;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                        PayWebViewActivity.startActivity(activity, url);
                    } else {
                        if (!TextUtils.isEmpty(url)) {
                            // The pilot flag is read and cleared here, so only this one load of
                            // the Alipay URL is treated as a pilot run.
                            boolean isPilotRun = payConfig.isPilotRun();
                            payConfig.setPilotRun(false);
                            webView.loadPayUrl(url, isPilotRun);

                        } else {
                            notifyException(PayExceptionType.PAY_ERROR.getMessage());
                            return;
                        }
                    }
                    break;
                }
                case 11: {
                    if (!TextUtils.isEmpty(url)) {
                        if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                            PayWebViewActivity.startActivity(activity, url);
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                webView.loadPayUrl(url, false);
                            } else {
                                notifyException(PayExceptionType.PAY_ERROR.getMessage());
                                return;
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (!TextUtils.isEmpty(url)) {
                        if (!TextUtils.isEmpty(openUrl) && "1".equals(openUrl)) {
                            PayWebViewActivity.startActivity(activity, url);
                        } else {
                            if (!TextUtils.isEmpty(url)) {
                                IntentPayLauncher.launchIntent(activity, url, null);
                            } else {
                                notifyException(PayExceptionType.PAY_ERROR.getMessage());
                                return;
                            }
                        }
                    }
                    break;
                }
            }
            // After a dispatch the pay type returns to -1. The early returns on PAY_ERROR skip
            // this and keep the type.
            payConfig.setPayType(-1);
        }
    };

    @Override
    protected void startPayParams(String url, boolean local) {
        if (local) {
            requestUiPay();
        } else {
            Logger.info("doGetParams url = " + url);
            postRequest("doGetParams", url, new RequestCallback() {
                @Override
                public void onFailure() {
                    notifyException(PayExceptionType.GET_PAY_PARAM_FAILED.getMessage());
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if (response.body() != null) {
                        String info = response.body().string();
                        Logger.info("getPayParam onResponse result = " + info);
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(info);
                                String flag = jsonObject.getString("flag");
                                if (flag.equals("1")) {
                                    String decryptParams = decryptParam("doGetParams", jsonObject.getString("msg"));
                                    if (!TextUtils.isEmpty(decryptParams)) {
                                        if (isJsonObject(decryptParams)) {
                                            JSONObject msgObject = new JSONObject(decryptParams);
                                            JSONArray array = msgObject.getJSONArray("paramlist");
                                            Logger.info("getPayParam array = " + array.toString());
                                            // The params are stored in payCache under the token
                                            // string joined with the pay type. A second pay with
                                            // the same token and type then skips this request in
                                            // doGetParams.
                                            applyParams(array);
                                            String token = payConfig.getToken();
                                            int payType = payConfig.getPayType();
                                            // 同一个token两次支付的hash table
                                            payCache.put(token + payType, new CachedPayParams(payConfig.getPlugin(), payConfig.getImg(),
                                                    payConfig.getIsOpen(), payConfig.getWxAppId(), payConfig.getPayToken(),
                                                    payConfig.getSdkFlag(), payConfig.getImgId(), payConfig.getJson()));
                                            requestUiPay();
                                        } else {
                                            notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.show(activity, decryptParams);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    Logger.warn("getPayParams onResponse result = " + info);
                                    final String msg = jsonObject.getString("msg");
                                    if (msg.contains("非法交易")) {
                                        notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.show(activity, msg);
                                            }
                                        });
                                    } else {
                                        notifyException(PayExceptionType.GET_PAY_PARAM_FAILED.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while parsing, including JSONException from
                                // applyParams, is reported as RETURN_ERROR_DATA, and no launch is
                                // queued.
                                Logger.error("getPayParams onResponse exception = " + e.getMessage());
                                notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                                e.printStackTrace();
                                ErrorReporter.getInstance().report("getPayParams onResponse exception = " + e.getMessage());
                            }
                        } else {
                            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                        }
                    } else {
                        notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 多线路
     */
    @Override
    protected void initServices(final boolean isStep) {
        // Requests a new server list. The nonce is the MD5 of the current time formatted
        // yyyyMMddHHmmss. The body {"SysFlag": "<SYSTEM NAME>"} is encrypted with the fixed key
        // prefix joined to that nonce, and the nonce itself is sent in the query alongside it.
        // getServices continues the flow.
        Logger.trace("initServicesParams start");
        clearPrefs();

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTimeMD5 = PayMD5Util.getMD5(simpleDateFormat.format(date));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SysFlag", payConfig.getSystemName().toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("initServicesParams JSONException = " + e.getMessage());
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            ErrorReporter.getInstance().report("initServicesParams JSONException = " + e.getMessage());
        }

        // If the put above failed, the empty JSON object is still encrypted and the request still
        // goes out after the exception has been reported.
        String info = String.format("info=%s", CryptUtil.encrypt("YOUR_KEY" + currentTimeMD5, jsonObject.toString()));
        String nonce = String.format("&nonce=%s", currentTimeMD5);
        String url = getServerUrl(payConfig.getSystemName()) + "?" + info + nonce;
        Logger.info("initServicesParams url = " + url);
        getServices(isStep, url);
    }

    @Override
    protected void getServices(final boolean isStep, String url) {
        postRequest("GetServices", url, new RequestCallback() {
            @Override
            public void onFailure() {
                useDefaultServer(isStep);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String info = response.body().string();
                    Logger.info("getServices onResponse result = " + info);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            String flag = jsonObject.getString("flag");
                            if (flag.equals("1")) {
                                Logger.trace("getServices onResponse Success");
                                String nonce = jsonObject.getString("nonce");
                                String msg = jsonObject.getString("msg");

                                // msg and nonce are written in one edit so a later reader never
                                // pairs a blob with another fetch's nonce.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("PaySdkMsg", msg);
                                editor.putString("PaySdkNonce", nonce);
                                editor.apply();

                                // call init get token method again.
                                sendGetTokenMessage(isStep);
                            } else {
                                Logger.warn("getServices onResponse result = " + jsonObject.toString());
                                // use default server url
                                useDefaultServer(isStep);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("getServices onResponse Exception = " + e.getMessage());
                            // use default server url
                            useDefaultServer(isStep);
                            ErrorReporter.getInstance().report("getServices onResponse Exception = " + e.getMessage());
                        }
                    } else {
                        useDefaultServer(isStep);
                    }
                } else {
                    useDefaultServer(isStep);
                }
            }

        });
    }

    @Override
    protected void useDefaultServer(boolean isStep) {
        ServerConfig.setServer(ServerConfig.defaultServer);
        // call init get token method again.
        sendGetTokenMessage(isStep);
    }

    @Override
    protected void requestGetToken() {
        boolean isNetConnect = NetworkUtils.isNetworkAvailable(activity);
        if (isNetConnect) {
            handler.sendEmptyMessage(16);
        } else {
            Logger.trace("getToken network not available");
            notifyException(PayExceptionType.NET_WORK_NOT_AVAILABLE.getMessage());
        }
    }

    @Override
    protected void doGetToken(boolean continueFlag) {
        Logger.verbose("doGetToken flag = " + continueFlag);
        if (syncServers("doGetToken", continueFlag, false)) {
            sendTokenRequest();
        }
    }

    @Override
    protected void sendTokenRequest() {
        String infoValue = buildTokenOrStepUrl(false);
        if (infoValue != null) {
            getTokenByUrl(infoValue);
        }
    }

    @Override
    protected void getTokenByUrl(String infoValue) {
        String getTokenUrl = ServerConfig.tokenUrl + infoValue;
        Logger.info("getToken url = " + getTokenUrl);
        postRequest("getToken", getTokenUrl, new RequestCallback() {
            @Override
            public void onFailure() {
                notifyException(PayExceptionType.GET_TOKEN_FAILURE.getMessage());
                // 切换到下一个服务器
                setNextApi();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String info = response.body().string();
                    Logger.info("getToken onResponse result = " + info);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            String flag = jsonObject.getString("flag");
                            if (flag.equals("1")) {
                                String decryptParams = decryptParam("getToken", jsonObject.getString("msg"));
                                if (!TextUtils.isEmpty(decryptParams)) {
                                    if (isJsonObject(decryptParams)) {
                                        JSONObject msgObject = new JSONObject(decryptParams);
                                        String token = msgObject.getString("token");
                                        setToken(token);
                                        Logger.trace("getToken onResponse onPayDataResult");
                                        requestPayTypes();
                                    } else {
                                        notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.show(activity, decryptParams);
                                            }
                                        });
                                    }
                                }
                            } else {
                                Logger.warn("getToken onResponse failure flag = " + flag);
                                final String msg = jsonObject.getString("msg");
                                if (msg.contains("非法交易")) {
                                    notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(activity, msg);
                                        }
                                    });
                                } else {
                                    notifyException(PayExceptionType.GET_TOKEN_FAILURE.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("getToken onResponse exception = " + e.getMessage());
                            notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                            setNextApi();
                            ErrorReporter.getInstance().report("getToken onResponse exception = " + e.getMessage());
                        }
                    } else {
                        notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                        setNextApi();
                    }
                } else {
                    notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                    setNextApi();
                }
            }
        });
    }

    @Override
    protected void doStep(boolean continueFlag) {
        Logger.verbose("doStep flag = " + continueFlag);
        if (syncServers("doStep", continueFlag, true)) {
            sendStepRequest();
        }
    }

    @Override
    protected void setNextApi() {
        Logger.trace("setNextApi start");
        int sum = prefs.getInt("PaySdkServersSum", 0);
        int currentLine = prefs.getInt("PaySdkServersCurrent", 0);
        if (currentLine >= (sum - 1)) {
            // already the last one
            clearPrefs();
        } else {
            JSONObject msgObject;
            JSONArray serverArray;
            String msg = prefs.getString("PaySdkMsg", null);
            String nonce = prefs.getString("PaySdkNonce", null);
            try {
                if (!TextUtils.isEmpty(msg)) {
                    String info = CryptUtil.decrypt("YOUR_KEY" + nonce, msg);
                    if (!TextUtils.isEmpty(info)) {
                        if (isJsonObject(info)) {
                            msgObject = new JSONObject(info);
                            Logger.verbose("setNextApi msgObject = " + msgObject.toString());
                            serverArray = msgObject.getJSONArray("servers");
                            // ServerConfig is updated at once, so the next request of any kind
                            // uses the new line. The blob is decrypted again here because only the
                            // index is kept in plain form.
                            ServerConfig.setServer((String) serverArray.get(currentLine + 1));
                            // save the index of the server now in use
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("PaySdkServersCurrent", (currentLine + 1));
                            editor.apply();
                        } else {
                            clearPrefs();
                        }
                    } else {
                        clearPrefs();
                    }
                }
            } catch (JSONException e) {
                Logger.error("setNextApi JSONException = " + e.getMessage());
                e.printStackTrace();
                ErrorReporter.getInstance().report("setNextApi JSONException = " + e.getMessage());
            }
        }
    }

    @Override
    protected void stepPay(String infoValue) {
        boolean isSupport = checkPayAvailable(payConfig.getPayType());
        if (isSupport) {
            String stepPayUrl = ServerConfig.stepPayUrl + infoValue;
            Logger.info("stepPay url = " + stepPayUrl);
            payConfig.clearPayParams();
            postRequest("stepPay", stepPayUrl, new RequestCallback() {
                @Override
                public void onFailure() {
                    notifyException(PayExceptionType.STEP_PAY_FAILURE.getMessage());
                    //即接口轮转
                    setNextApi();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        String info = response.body().string();
                        Logger.info("stepPay onResponse result = " + info);
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(info);
                                String flag = jsonObject.getString("flag");
                                if (flag.equals("1")) {
                                    String decryptParams = decryptParam("stepPay", jsonObject.getString("msg"));
                                    if (!TextUtils.isEmpty(decryptParams)) {
                                        if (isJsonObject(decryptParams)) {
                                            JSONObject msgObject = new JSONObject(decryptParams);
                                            JSONArray jsonArray = msgObject.getJSONArray("paramlist");
                                            Logger.info(" stepPay array = " + jsonArray.toString());
                                            applyParams(jsonArray);
                                            // The token comes from the same reply, so the one-step
                                            // path never sends a separate token request, and
                                            // getPayStatus can still query by it.
                                            String token = msgObject.getString("token");
                                            setToken(token);
                                            requestUiPay();
                                        } else {
                                            notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.show(activity, decryptParams);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    Logger.warn("stepPay onResponse failure flag = " + flag);
                                    final String msg = jsonObject.getString("msg");
                                    if (msg.contains("非法交易")) {
                                        notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.show(activity, msg);
                                            }
                                        });
                                    } else {
                                        notifyException(PayExceptionType.STEP_PAY_FAILURE.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.error("stepPay exception = " + e.getMessage());
                                notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                                //即接口轮转
                                setNextApi();
                                ErrorReporter.getInstance().report("stepPay exception = " + e.getMessage());
                            }
                        } else {
                            notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                            //即接口轮转
                            setNextApi();
                        }
                    } else {
                        notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                        //即接口轮转
                        setNextApi();
                    }
                }

            });
        }
    }

    @Override
    protected void initGetPayType() {
        Logger.trace("initGetPayType start");
        String infoStart = "?appid=" + payConfig.getAppId() + "&info=";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", payConfig.getToken());
            jsonObject.put("packagename", activity.getPackageName());
        } catch (JSONException e) {
            Logger.error("initGetPayType JSONException = " + e.getMessage());
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            e.printStackTrace();
            ErrorReporter.getInstance().report("initGetPayType JSONException = " + e.getMessage());
            return;
        }
        Logger.verbose("initGetPayType JSONObject = " + jsonObject.toString());
        String encryptParams = encryptParam("getPayTypes", jsonObject.toString());
        String infoValue = infoStart + encryptParams;
        String getPayTypeUrl = ServerConfig.payTypesUrl + infoValue;
        Logger.info("initGetPayType url = " + getPayTypeUrl);
        fetchPayTypes(getPayTypeUrl);
    }

    @Override
    protected void fetchPayTypes(String url) {
        postRequest("getPayTypes", url, new RequestCallback() {
            @Override
            public void onFailure() {
                notifyException(PayExceptionType.GET_PAY_METHOD_FAILED.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String info = response.body().string();
                    Logger.info("getPayTypes onResponse result = " + info);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            String flag = jsonObject.getString("flag");
                            if (flag.equals("1")) {
                                ArrayList<PayTypeModel> result = new ArrayList<>();
                                String decryptParams = decryptParam("getPayTypes", jsonObject.getString("msg"));
                                if (!TextUtils.isEmpty(decryptParams)) {
                                    Logger.info("getPayTypes decrypt info = " + decryptParams);
                                    if (isJsonArray(decryptParams)) {
                                        String isPilotRun;
                                        JSONArray array = new JSONArray(decryptParams);
                                        JSONObject childJsonObject;
                                        for (int i = 0; i < array.length(); i++) {
                                            childJsonObject = array.getJSONObject(i);
                                            int typeId;
                                            try {
                                                typeId = Integer.parseInt(childJsonObject.getString("typeid"));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                typeId = 0;
                                                Logger.error("getPayTypes onResponse NumberFormatException = " + e.getMessage());
                                                ErrorReporter.getInstance().report("getPayTypes onResponse NumberFormatException = " + e.getMessage());
                                            }
                                            isPilotRun = childJsonObject.getString("IsPilotRun");
                                            result.add(new PayTypeModel(childJsonObject.getString("typename"),
                                                    typeId, childJsonObject.getString("remark")));
                                            // A type-4 entry with IsPilotRun "1" sets the pilot
                                            // flag and starts that type's param fetch at once. If
                                            // Alipay is absent, checkPayAvailable clears the flag
                                            // again, so the delay below is not applied.
                                            if (typeId == 4 && isPilotRun.equals("1")) {
                                                payConfig.setPilotRun(true);
                                                getPayParam(typeId);
                                            }
                                        }
                                        payConfig.setPayTypeList(result);
                                        // In a pilot run, pay data is delivered 2 s (2 * 1000 ms)
                                        // later; otherwise it is sent at once.
                                        if (payConfig.isPilotRun()) {
                                            sendDelayedMessage(8, 2 * 1000L);
                                        } else {
                                            sendEmptyMessage(8);
                                        }
                                        Logger.verbose("getPayTypes onResponse mIsPilotRun = " + payConfig.isPilotRun());
                                    } else {
                                        notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.show(activity, decryptParams);
                                            }
                                        });
                                    }
                                }
                            } else {
                                Logger.warn("getPayTypes onResponse response = " + jsonObject.toString());
                                final String msg = jsonObject.getString("msg");
                                if (msg.contains("非法交易")) {
                                    notifyException(PayExceptionType.DEFAULT_ERROR.getMessage());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(activity, msg);
                                        }
                                    });
                                } else {
                                    notifyException(PayExceptionType.GET_PAY_METHOD_FAILED.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("getPayTypes onResponse exception = " + e.getMessage());
                            notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                            ErrorReporter.getInstance().report("getPayTypes onResponse exception = " + e.getMessage());
                        }
                    } else {
                        notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                    }
                } else {
                    notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                }
            }
        });
    }

    @Override
    protected void doGetParams() {
        Logger.trace("doGetParams start");
        String token = payConfig.getToken();
        int payType = payConfig.getPayType();
        String infoStart = "?appid=" + payConfig.getAppId() + "&info=";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("paytypeid", String.valueOf(payType));
            jsonObject.put("packagename", activity.getPackageName());
        } catch (JSONException e) {
            Logger.error("doGetParams jsonexception = " + e.getMessage());
            notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
            e.printStackTrace();
            ErrorReporter.getInstance().report("doGetParams jsonexception = " + e.getMessage());
            return;
        }
        Logger.verbose("doGetParams jsonObject = " + jsonObject.toString());
        String encryptParams = encryptParam("doGetParams", jsonObject.toString());
        String infoValue = infoStart + encryptParams;
        String doGetParamsUrl = ServerConfig.payParamsUrl + infoValue;

        boolean isRequestUi = false; //两次请求
        payConfig.clearPayParams();
        String secondPayKey = token + payType;
        if (payCache.containsKey(secondPayKey)) { // 二次支付
            CachedPayParams cached = payCache.get(secondPayKey);
            payConfig.setImg(cached.getImg());
            payConfig.setIsOpen(cached.getIsOpen());
            payConfig.setImgId(cached.getImgId());
            payConfig.setPayToken(cached.getPayToken());
            payConfig.setWxAppId(cached.getWxAppId());
            payConfig.setSdkFlag(cached.getSdkFlag());
            payConfig.setJson(cached.getJson());
            payConfig.setPlugin(cached.getPlugin());
            Logger.verbose("doGetParams hash value = " + cached.toString());
            isRequestUi = true;
        }
        Logger.verbose("doGetParams secondPay = " + isRequestUi);
        startPayParams(doGetParamsUrl, isRequestUi);
    }

    @Override
    protected void fetchPayStatus(String url) {
        postRequest("getPayStatusl", url, new RequestCallback() {
            @Override
            public void onFailure() {
                notifyException(PayExceptionType.GET_PAY_STATUS_FAILED.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    Logger.info("getPayStatus onResponse result = " + result);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String ret = jsonObject.getString("flag");
                            if (ret.equals("success")) {
                                String msg = jsonObject.getString("msg");
                                notifyPayStatus(Integer.parseInt(msg));
                                if (msg.equals("1")) {
                                    Logger.trace("getPayStatus onResponse success");
                                } else {
                                    Logger.trace("getPayStatus onResponse failure");
                                }
                            } else {
                                Logger.warn("getPayStatus onResponse failure response = " + jsonObject.toString());
                                notifyException(PayExceptionType.GET_PAY_STATUS_FAILED.getMessage());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("getPayStatus onResponse failure with error = " + e.getMessage());
                            notifyException(PayExceptionType.RETURN_ERROR_DATA.getMessage());
                            ErrorReporter.getInstance().report("getPayStatus onResponse failure with error = " + e.getMessage());
                        }
                    } else {
                        notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                    }
                } else {
                    notifyException(PayExceptionType.SERVER_CONNECTION_EXCEPTION.getMessage());
                }
            }
        });
    }

    @Override
    public void getPayParam(int payType) {
        payConfig.setPayType(payType);
        boolean isAvailable = checkPayAvailable(payType);
        if (isAvailable) {
            sendEmptyMessage(2);
        }
    }

    @Override
    public void getPayStatus(PayGetPayStatusListener payStatusListener) {
        this.payStatusListener = payStatusListener;
        payStatusPending = true;
        sendEmptyMessage(32);
    }

    @Override
    public List<PayTypeModel> getPayTypeModels() {
        return payConfig.getPayTypeList();
    }

    @Override
    public void getToken(TokenParam tokenParam, int payType) {
        payConfig.setPayType(payType);
        PayManager.tokenParam = tokenParam;
        requestStep();
    }

    @Override
    public void getToken(TokenParam tokenParam, PayGetPayTypeListener payDataListener) {
        PayManager.tokenParam = tokenParam;
        this.payDataListener = payDataListener;
        requestGetToken();
    }

    @Override
    public void setPayParam(String... mPayParam) {
        boolean paramsValid = checkParams(mPayParam);
        if (paramsValid) {
            setInitialized(paramsValid);
            payConfig.setPayParams(mPayParam);
            String systemName = payConfig.getSystemName();
            Logger.verbose("setPayParam systemName = " + systemName);
            ServerConfig.defaultServer = getSystemKey(systemName);
        }
    }
}
