/*
 * Shows a payment page in the activity's own WebView and lets that page call back through two
 * JavaScript names bound to this activity. The scheme and host of the starting URL are kept and
 * compared with those of the page now loading, and the click and invoke bridge methods do nothing
 * when the two differ. click loads a URL through a separate PayWebView. invoke builds or updates a
 * WeixinQrPay and starts it through PayStarter once storage permission is held, asking for that
 * permission first if it is not. Navigations to the listed host and scheme are handed to other
 * apps, and prepareLeave closes the progress dialog and finishes the activity.
 */
package sdk.pay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.List;

import sdk.pay.base.PayBase;
import sdk.pay.easypermissions.EasyPermissions;
import sdk.pay.model.IntentPayLauncher;
import sdk.pay.model.PayStarter;
import sdk.pay.model.WeixinQrPay;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.FileUtils;
import sdk.pay.utils.Logger;
import sdk.pay.utils.ToastUtils;

/**
 * <p>
 * 加载支付页面，并调起微信或QQ
 */

public class PayWebViewActivity extends FragmentActivity implements
        PayBase.PrepareLeaveListener, EasyPermissions.PermissionCallbacks {
    private WebView webView;
    private PayWebView payWebView;
    /**
     * 支付页面的来源，只有该来源的页面可以调用JS桥
     */
    private String payOrigin;
    /**
     * volatile because onPageStarted writes it on the UI thread while bridge methods read it on a
     * WebView background thread.
     */
    private volatile String pageOrigin;

    /**
     * Set by invoke and read again by onPermissionsGranted after a permission request.
     */
    WeixinQrPay payInfo;
    protected Dialog dialog;

    /**
     * Posted to the UI thread so callers on the bridge thread can use it.
     */
    private void dismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void initSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // TEXT_AUTOSIZING exists only from KitKat; older versions fall back to SINGLE_COLUMN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
    }

    /**
     * Posts to the UI thread because WebView objects must be created and used there, and click
     * calls this from a bridge thread.
     */
    private void loadUrl(final String url) {
        Logger.trace("loadUrl ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (payWebView == null) {
                    // With a null config, the image-id fallback in PayWebViewClient is skipped.
                    payWebView = new PayWebView(PayWebViewActivity.this, null);
                }
                payWebView.loadPayUrl(url, false);
            }
        });

    }

    /**
     * 分享给QQ好友
     *
     * @param content 分享内容
     */

    private void shareToFriendQQ(String content, PayBase.PrepareLeaveListener listener) {
        Logger.info("shareToFriendQQ url = "
                + content);
        // The URL is decoded and sent as plain text to a fixed component. If that app is absent,
        // the exception becomes a toast and an error report.
        String result = URLDecoder.decode(content);
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.JumpActivity");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, result);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(this, "QQ can't be found!");
            ErrorReporter.getInstance().report("PayWebViewActivity shareToFriendQQ Exception e = " + e.getMessage());
        } finally {
            // Runs even when the launch failed; with this activity as the listener, the activity
            // finishes either way.
            if (listener != null) {
                listener.prepareLeave();
            }
        }
        Logger.trace("shareToFriendQQ end");
    }

    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reuses the existing dialog; otherwise it creates a cancelable one with no cancel
                // listener.
                if (dialog != null) {
                    dialog.show();
                } else {
                    dialog = ProgressDialog.show(PayWebViewActivity.this, "",
                            "正在支付...", false, true, null);
                }
            }
        });
    }


    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * False until onCreate sets payOrigin, so with no url extra every bridge call is ignored.
     */
    private boolean fromPayPage() {
        return payOrigin != null && payOrigin.equals(pageOrigin);
    }

    @JavascriptInterface
    public void click(String url) {
        Logger.trace("click !!!!! ");
        if (!fromPayPage()) {
            return;
        }
        showDialog();
        loadUrl(url);

    }

    /**
     * Called both from onCreate and from page script. The origin check passes in onCreate because
     * both origins were just set to the same value.
     */
    @JavascriptInterface
    public void invoke(String url) {
        if (!fromPayPage()) {
            return;
        }
        if (payInfo == null) {
            payInfo = new WeixinQrPay(url, this);
        } else {
            payInfo.setPayParams(url);
        }
        // When permission is missing, onPermissionsGranted starts the payment after the grant;
        // that path shows no dialog.
        if (FileUtils.hasStoragePermission(this)) {
            showDialog();
            PayStarter.startPay(this, payInfo);
        } else {
            FileUtils.requestStoragePermission(this);
        }
        Logger.trace("invoke end");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new PayClient());
        initSettings(webView.getSettings());
        // Both names expose the same click and invoke methods, and each of them checks the origin
        // itself.
        webView.addJavascriptInterface(this, "JHBack");
        webView.addJavascriptInterface(this, "JHMobile");
        String url = getIntent().getStringExtra("url");
        Logger.trace("onCreate");
        if (!TextUtils.isEmpty(url)) {
            // Both origins start equal. onPageStarted later updates only pageOrigin, so moving to
            // another host disables the bridge.
            payOrigin = pageOrigin = originOf(url);
            // URLs with this prefix skip the WebView entirely, and no content view is set.
            if (url.startsWith("weixin")) {
                Logger.trace("invoke");
                invoke(url);
            } else {
                webView.loadUrl(url);
                setContentView(webView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.stopLoading();
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        if (payWebView != null) {
            payWebView.destroy();
            payWebView = null;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the settings dialog; an ordinary denial leaves the
        // activity as it is.
        if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showSettingDialog();
        }
    }


    private void showSettingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("请设置存储权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 1);
                    }
                })
                .show();
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // payInfo was set by invoke before the request was made.
        if (requestCode == FileUtils.STORAGE_REQUEST_CODE) {
            PayStarter.startPay(this, payInfo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void prepareLeave() {
        dismiss();
        finish();
    }

    private class PayClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不继续加载
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs as each page begins loading, so the bridge check always compares against the
            // latest page.
            pageOrigin = originOf(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            Logger.info("onPageStarted url = "
                    + url);
            // Substring match anywhere in the URL; such navigations go to the share intent and the
            // WebView does not load them.
            if (url.contains("myun.tenpay")) {
                shareToFriendQQ(url, PayWebViewActivity.this);
                handled = true;
            } else if (url.startsWith("weixin")) {
                IntentPayLauncher.launchIntent(PayWebViewActivity.this, url, PayWebViewActivity.this);
                handled = true;
            } else {
                // Other URLs use the default result, which lets the WebView load them itself.
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    }

    /**
     * onCreate reads the url extra; a missing or empty one leaves an activity with no content.
     */
    public static void startActivity(Activity context, String url) {
        Intent intent = new Intent(context, PayWebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
