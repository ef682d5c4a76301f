/*
 * WebView that either opens a payment page or hands an app-scheme URL to PayStarter. loadPayUrl
 * creates or updates a single WapPay and picks the client. URLs matching isAppScheme go straight
 * to PayStarter with SslWebViewClient installed. Other URLs load in the view under
 * PayWebViewClient, which catches later navigations that are app schemes or carry a 'scheme='
 * parameter. Before leaving for another app, the jump listener turns JavaScript off and clears the
 * cache; loadPayUrl turns JavaScript back on for the next load.
 */
package sdk.pay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import sdk.pay.base.PayBase;
import sdk.pay.model.PayConfig;
import sdk.pay.model.PayStarter;
import sdk.pay.model.WapPay;
import sdk.pay.utils.Logger;

/**
 * 加载h5 & 应用跳转的WebView
 */

final class PayWebView extends WebView {


    private PayConfig payConfig;
    private PayWebViewClient schemeClient;
    private SslWebViewClient appClient;
    private WapPay payInfo;
    private PayBase.PrepareLeaveListener jumpListener;

    public PayWebView(Context context, PayConfig payConfig) {
        // Uses the application context, so the view does not hold on to the Context passed in.
        super(context.getApplicationContext());
        this.payConfig = payConfig;
        initSettings();
        initListeners();
    }

    /**
     * 初始化监听器事件
     */

    private void initListeners() {
        jumpListener = new PayBase.PrepareLeaveListener() {
            @Override
            public void prepareLeave() {
                // Lasts only until the next loadPayUrl, which re-enables JavaScript.
                getSettings().setJavaScriptEnabled(false);
                clearCache(true);
            }
        };

    }

    /**
     * @param url url
     * @return true  为scheme， false为非scheme
     */
    private boolean isAppScheme(String url) {
         // Every test is a prefix match except one substring test, which matches anywhere in the
         // URL.
         return url.startsWith("alipays://") || url.contains("alipayqr")
                 || url.startsWith("intent://")
                 || url.startsWith("weixin://") || url.startsWith("mqqapi:");
    }

    private class PayWebViewClient extends WebViewClient {
        /**
         * ssl错误时取消加载
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.info("onReceivedSslError SslError = " + error.getUrl());
            // Cancelling stops the load on any certificate error instead of going on.
            handler.cancel();
        }

        /**
         * 如果加载的页面是注册的scheme,则将付款操作传递到客户端应用
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts true so that the app-scheme and 'scheme=' branches keep the WebView from
            // loading the URL; only the last branch returns false.
            boolean handled = true;
            // Images are blocked in initSettings; the first intercepted navigation unblocks them.
            view.getSettings().setBlockNetworkImage(false);
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                Logger.trace("setLoadsImagesAutomatically");
                view.getSettings().setLoadsImagesAutomatically(true);
            }
            Logger.info("shouldOverrideUrlLoading url = " + url);
            // aliPayScheme
            if (isAppScheme(url)) {
                // payInfo is non-null here, because this client is installed only by loadPayUrl
                // after payInfo has been created.
                payInfo.setPayParams(url);
                PayStarter.startPay(jumpListener, payInfo);
            } else if (url.contains("scheme=")) {
                String result = url.substring(url.indexOf("scheme=") + "scheme=".length());
                String shortUrl = URLDecoder.decode(result);
                Logger.info("shortUrl = " + shortUrl);
                payInfo.setPayParams(shortUrl);
                PayStarter.startPay(jumpListener, payInfo);
            } else { // 配置了aliImgId时，通过js跳转到该元素的值
                if (null != payConfig) {
                    String aliUrl = payConfig.getAliUrl();
                    String aliImgId = payConfig.getImgId();
                    if (!TextUtils.isEmpty(aliImgId)
                            && !TextUtils.isEmpty(aliUrl)) {
                        Logger.info(String.format("aliUrl %s, aliImgId %s", aliUrl, aliImgId));
                        // Runs script that moves the page to the value of the element whose id is
                        // the configured image id; the original navigation still goes ahead
                        // because handled becomes false.
                        loadUrl("javascript:window.location.href=document.getElementById('" + payConfig.getImgId() + "').value");
                    }
                }
                handled = false;
            }
            return handled;
        }

    }

    private class SslWebViewClient extends WebViewClient {
        /**
         * ssl错误时取消加载
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.info("onReceivedSslError SslError = " + error.getUrl());
            handler.cancel();
        }
    }

    /**
     * 对WebView进行基本设置
     */
    @SuppressLint("JavascriptInterface")
    private void initSettings() {
        WebSettings settings = getSettings();
        // 允许执行js脚本
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        // 不支持缩放
        settings.setSupportZoom(false);
        // 阻止从网络加载图片
        settings.setBlockNetworkImage(true);
        // 开启应用缓存
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // From KitKat on, images load automatically; below it they stay off until
        // shouldOverrideUrlLoading turns them on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        settings.setDomStorageEnabled(true);
        // 允许从网络加载资源
        settings.setBlockNetworkLoads(false);
        // Both clients are created once here and swapped by loadPayUrl.
        schemeClient = new PayWebViewClient();
        appClient = new SslWebViewClient();
    }

    public void loadPayUrl(String url, boolean isPilotRun) {
        Logger.info("loadUrl url = " + url);
        getSettings().setJavaScriptEnabled(true);
        boolean isAppScheme = isAppScheme(url);
        // One WapPay is reused for each view; later calls only update its URL and pilot-run flag.
        if (payInfo == null) {
            payInfo = new WapPay(url, isPilotRun, getContext());
        } else {
            payInfo.setPayParams(url);
            payInfo.setPilotRun(isPilotRun);
        }
        // SslWebViewClient has no navigation override, so while it is installed nothing in the
        // view is intercepted.
        if (isAppScheme) {
            setWebViewClient(appClient);
            PayStarter.startPay(jumpListener, payInfo);
        } else {
            setWebViewClient(schemeClient);
            loadUrl(url);
        }
    }
}
