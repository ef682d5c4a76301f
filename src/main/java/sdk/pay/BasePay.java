/*
 * Shared base for the payment flow. It holds the activity, a private preferences file, a
 * PayWebView, a Handler that subclasses drive through the send helpers, and the listeners that
 * receive results. Subclasses implement the abstract steps: server lookup, token fetch, pay types
 * and pay status. They use postRequest for asynchronous HTTP calls through one shared OkHttp
 * client, encryptParam and decryptParam to wrap data with the key and vector from the static
 * PayConfig, and the notify methods to deliver results or errors on the UI thread. tokenParam,
 * payConfig and payCache are static, so all instances share them. destroy() clears the token,
 * pending messages and the WebView, then quits the handler thread.
 */
package sdk.pay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayConstants;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.Pay;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayConfig;
import sdk.pay.model.CachedPayParams;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.CryptoUtils;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.Logger;
import sdk.pay.utils.ToastUtils;
import sdk.pay.utils.validator.AppIdValidator;
import sdk.pay.utils.validator.KeyValidator;
import sdk.pay.utils.validator.SystemValidator;
import sdk.pay.utils.validator.VectorValidator;

/**
 * Pay的实现类
 */
abstract class BasePay implements Pay {
    /**
     * One client serves every instance, so connections are pooled. Connect and read each give up
     * after 30 seconds, and the failure then reaches RequestCallback.onFailure.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(30,
            TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * web view
     */
    PayWebView webView;
    /**
     * activity
     */
    Activity activity;
    /**
     * prefs 偏好设置
     */
    SharedPreferences prefs;

    boolean isDebug;
    /**
     * 线程
     */
    HandlerThread handlerThread;

    /**
     * Must be assigned before any send helper or destroy() runs, because those use it without a
     * null check.
     */
    Handler handler;

    /**
     * Receives messages from notifyException; when it is null, errors are neither reported nor
     * shown as a toast.
     */
    private PayUtilCallBack payCallBack;

    PayGetPayTypeListener payDataListener;

    PayGetPayStatusListener payStatusListener;

    /**
     * Static, so one token is shared by every instance; release() sets it back to null.
     */
    static TokenParam tokenParam;

    /**
     * Changed through setInitialized; PayUtil reads it before getToken, getPayTypeModels and
     * getPayParam.
     */
    private boolean initialized;
    /**
     * 开发者配置信息
     */
    static PayConfig payConfig = new PayConfig();
    /**
     * Static, so the map is shared by every instance rather than owned by one.
     */
    static HashMap<String, CachedPayParams> payCache = new HashMap<>();

    /**
     * 构造方法
     * @param activity 上下文
     * @param callBack 回调
     * @param isDebug  是否是测试标志符
     */
    BasePay(Activity activity, PayUtilCallBack callBack, boolean isDebug) {
        this.activity = activity;
        payCallBack = callBack;
        this.isDebug = isDebug;
        // Gets a reference to the static payConfig, so later changes to that object's fields are
        // seen by the WebView too.
        webView = new PayWebView(this.activity, payConfig);
        // Private preferences file that clearPrefs resets.
        prefs = this.activity.getSharedPreferences("paySdk", Activity.MODE_PRIVATE);
    }

    /**
     *   退出线程
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void quitThread() {
        // quitSafely lets messages already due finish before the looper stops; quit drops
        // everything still queued.
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * 释放资源
     */
    private void release() {
        // The token is cleared and every pending callback and message is removed (a null token
        // matches all of them) before the WebView is destroyed, so no queued step runs against a
        // destroyed view.
        tokenParam = null;
        handler.removeCallbacksAndMessages(null);
        if (null != webView) {
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
    }

    /**
     * 对请求参数加密
     *
     * @param type 标识符
     * @param info 需要加密的信息
     * @return 加密后的信息
     */
    @SuppressWarnings("Duplicates")
    String encryptParam(String type, String info) {
        // Every failure returns null after notifying the callback: empty info gives INVALID_TOKEN,
        // a null cipher result gives ENCRYPT_EXCEPTION, and a missing UTF-8 charset gives
        // DATA_EXCEPTION.
        if (TextUtils.isEmpty(info)) {
            Logger.verbose(type + " encrypt info = null");
            notifyException(PayExceptionType.INVALID_TOKEN.getMessage());
        } else {
            byte[] msg = CryptoUtils.encrypt(info, payConfig.getKey(), payConfig.getVector());
            if (msg == null) {
                notifyException(PayExceptionType.ENCRYPT_EXCEPTION.getMessage());
            } else {
                // Base64.DEFAULT wraps its output with line breaks, which are stripped below.
                String encoded = Base64.encodeToString(msg, Base64.DEFAULT);
                // Maps the three Base64 characters that are unsafe in URLs to '-', '_' and '~';
                // decryptParam reverses the same mapping, so the two must change together. For
                // example 'ab+/c=' becomes 'ab-_c~'.
                encoded = encoded.replace("+", "-");
                encoded = encoded.replace("/", "_");
                encoded = encoded.replace("=", "~");
                encoded = encoded.replaceAll("\r|\n", "");
                try {
                    // URLEncoder leaves letters, digits, '-', '_', '.' and '*' as they are but
                    // escapes '~', so 'ab-_c~' goes out as 'ab-_c%7E'.
                    return URLEncoder.encode(encoded, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(type + " UnsupportedEncodingException = " + e.getMessage());
                    notifyException(PayExceptionType.DATA_EXCEPTION.getMessage());
                    e.printStackTrace();
                    ErrorReporter.getInstance().report(type + " UnsupportedEncodingException e = " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     *清理prefs中的数据
     */
    void clearPrefs() {
        // Drops the in-memory server list and resets the stored server count, current index,
        // message and nonce. apply() writes to disk asynchronously.
        PayConstants.servers = null;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("PaySdkServersSum", 0);
        edit.putInt("PaySdkServersCurrent", 0);
        edit.putString("PaySdkMsg", null);
        edit.putString("PaySdkNonce", null);
        edit.apply();
    }
    /**
     * 发送消息
     */
    void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    void sendMessageWithArg(int what, int arg1) {
        // arg1 carries a number alongside the message kind for the handler to read.
        Message message = new Message();
        message.arg1 = arg1;
        message.what = what;
        handler.sendMessage(message);
    }

    void sendDelayedMessage(int what, long delayMillis) {
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * 向服务器发出请求
     *
     * @param type     标志符
     * @param url      链接地址
     * @param callback 回调接口
     */
    void postRequest(final String type,
                     String url, final RequestCallback callback) {
        // No method is set, so OkHttp sends a GET. enqueue runs the call on OkHttp's threads, so
        // neither callback arrives on the main thread.
        Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(type + " onFailure IOException = " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.debug(type + " onResponse code = " + response.code());
                // The callback gets the Response whatever its status code, so it must check
                // isSuccessful itself.
                if (callback != null) {
                    callback.onResponse(call, response);
                }
                if (response.body() == null) {
                    Logger.debug(type + " onResponse failure");
                } else {
                    if (!response.isSuccessful()) {
                        Logger.debug(type + " response body = null");
                    }
                }
            }
        });
    }
    /**
     * 请求回调参数
     */
    interface RequestCallback {

        /**
         * Called for network errors and timeouts; the exception detail is only logged and is not
         * passed on.
         */
        void onFailure();


        /**
         * Called for every HTTP response, including non-2xx codes, on an OkHttp thread.
         */
        void onResponse(Call call, Response response) throws IOException;
    }

    abstract void startPayParams(String url, boolean local);

    abstract void initServices(boolean isStep);

    abstract void getServices(boolean isStep, String url);
    /**
     *
     * @param json 字符串
     * @return 返回是否可以变成jsonObject
     */
    boolean isJsonObject(String json) {
        // Null or empty input returns false without parsing. Malformed text is also sent to
        // ErrorReporter before the method returns false.
        if (!TextUtils.isEmpty(json)) {
            try {
                new JSONObject(json);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("isJson JSONException = " + e.getMessage());
                ErrorReporter.getInstance().report("isJson JSONException = "
                        + e.getMessage());
            }
        }
        return false;
    }
    /**
     * Returns false at the first null or empty argument; with no arguments it returns true.
     */
    boolean allNotEmpty(String... params) {
        for (String item : params) {
            if (TextUtils.isEmpty(item)) {
                return false;
            }
        }
        return true;
    }

    abstract void doGetToken(boolean continueFlag);


    /**
     * Follows the same rules as isJsonObject but parses an array, so "[1,2]" gives true and "{}"
     * gives false.
     */
    boolean isJsonArray(String array) {
        if (!TextUtils.isEmpty(array)) {
            try {
                new JSONArray(array);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("isJsonArray JSONException = " + e.getMessage());
                ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            }
        }
        return false;
    }
    
    /**
     * Expects at least four values in the order app id, key, vector, system name; fewer throws
     * ArrayIndexOutOfBoundsException. Every check runs even after one fails, so the warning and
     * the toast name all bad values: a bad key and a bad system give 'key is error system is
     * error'.
     */
    boolean checkParams(String... params) {
        boolean appFlag = AppIdValidator.isValid(params[0]);
        boolean keyFlag = KeyValidator.isValid(params[1]);
        boolean vectorFlag = VectorValidator.isValid(params[2]);
        boolean systemFlag = SystemValidator.isValid(params[3]);
        StringBuffer sb = new StringBuffer();
        if (!appFlag) {
            sb.append("appid is error ");
        }
        if (!keyFlag) {
            sb.append("key is error ");
        }
        if (!vectorFlag) {
            sb.append("vector is error ");
        }
        if (!systemFlag) {
            sb.append("system is error");
        }
        if (appFlag && keyFlag && vectorFlag && systemFlag) {
            return true;
        }else {
            Logger.warn(sb.toString());
            ToastUtils.show(activity, sb.toString());
        }
        return false;
    }

    abstract void requestGetToken();

    /**
     * Runs the callback and the toast on the UI thread, so it can be called from OkHttp or handler
     * threads. Both are skipped when no callback was given.
     */
    protected void notifyException(final String message) {
        if (payCallBack != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payCallBack.onPayException(message);
                    ToastUtils.show(activity, message);
                }
            });
        }
    }

    abstract void useDefaultServer(boolean isStep);

    abstract void setNextApi();

    abstract void getTokenByUrl(String infoValue);

    abstract void doStep(boolean continueFlag);

    /**
     * 释放sdk资源，可以在activity的onDestroy中调用
     */

    @Override
    public void destroy() {
        // Pending messages are removed and the WebView destroyed before the looper is asked to
        // quit.
        release();
        quitThread();
    }

    abstract void sendTokenRequest();

    abstract void stepPay(String infoValue);

    abstract void initGetPayType();

    abstract void fetchPayTypes(String url);

    abstract void doGetParams();


    abstract void fetchPayStatus(String url);

    /**
     *
     * @param initialized 是否初始化
     */
    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Reverses encryptParam's character mapping before Base64 decoding, so 'ab-_c~' becomes
     * 'ab+/c=' again; the input is not URL-decoded here. A null argument throws
     * NullPointerException, and malformed Base64 makes Base64.decode throw
     * IllegalArgumentException. An empty string or a failed decryption notifies the callback and
     * returns null.
     */
    String decryptParam(String tag, String encoded) throws UnsupportedEncodingException {
        String msg = encoded.replace("-", "+").replace("_", "/").replace("~", "=");
        if (TextUtils.isEmpty(msg)) {
            Logger.trace(tag + " onResponse msg = null");
            notifyException(PayExceptionType.INVALID_TOKEN.getMessage());
        } else {
            Logger.verbose(tag + " onResponse msg = " + msg);
            byte[] decrypt = CryptoUtils.decrypt(Base64.decode(msg, Base64.DEFAULT), payConfig.getKey(), payConfig.getVector());
            if (decrypt == null) {
                Logger.trace(tag + " decryptResult exception");
                notifyException(PayExceptionType.DECRYPT_EXCEPTION.getMessage());
            } else {
                return new String(decrypt, "UTF-8");
            }
        }
        return null;
    }

    /**
     * Posts to the UI thread, and does nothing when no listener is set.
     */
    void notifyPayData() {
        if (payDataListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payDataListener.onPayDataResult();
                }
            });
        }
    }

    /**
     * status is final so the Runnable can capture it; the listener receives it on the UI thread.
     */
    void notifyPayStatus(final int status) {
        if (payStatusListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    payStatusListener.onPayStatus(status);
                }
            });
        }

    }
}
