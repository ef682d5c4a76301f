/*
 * Tests PayWebViewActivity, which loads the url extra into a WebView that exposes the activity to
 * JavaScript as JHBack and JHMobile. setUp starts the activity with PAGE and takes the WebView as
 * the first child of the content view. Tests call the WebViewClient's shouldOverrideUrlLoading and
 * onPageStarted directly, call the bridge methods click and invoke as the page would, and read
 * started intents, toasts and dialogs from Robolectric shadows. invoke's payload comes from
 * pageParams, and QR payments need the storage permission that grantStorage supplies.
 */
package sdk.pay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sdk.pay.utils.CryptoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayWebViewActivityTest {
    /**
     * The bridge only answers pages on this URL's origin, as
     * theBridgeAnswersOnlyPagesFromThePayPagesOrigin checks.
     */
    private static final String PAGE = "http://pay-1.example/pay/page?token=token-1&type=3";
    private Application app;
    private PayWebViewActivity activity;
    private WebView webView;

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PayWebViewActivity.class).putExtra("url", PAGE);
        activity = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** params as the pay page hands them to invoke(): {"paramList": {"url", "type"}}, encrypted */
    private static String pageParams(String type, String url) throws Exception {
        // The JSON is encrypted with CryptoUtils, Base64-encoded without line breaks, and then +,
        // / and = are swapped for -, _ and ~; for example "ab+/==" becomes "ab-_~~".
        String json = new JSONObject().put("paramList", new JSONObject().put("url", url).put("type", type)).toString();
        return Base64.encodeToString(CryptoUtils.encrypt(json, "", ""), Base64.NO_WRAP)
                .replace("+", "-").replace("/", "_").replace("=", "~");
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent invoked(String type, String url) throws Exception {
        activity.invoke(pageParams(type, url));
        // Popping the start means each call sees only the intent from its own invoke.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void thePageLoadsWithItsJsBridge() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("JHBack"));
        assertSame(activity, shadowOf(webView).getJavascriptInterface("JHMobile"));
    }

    @Test
    public void weixinLinksStartAnIntentAndFinish() {
        // A weixin link is handled (returns true): it starts an implicit browsable VIEW intent
        // with the link as data and finishes the activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertTrue(activity.isFinishing());

        // checkActivities(true) makes unresolvable starts fail; the second link is still consumed
        // and nothing starts.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=2"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tenpayLinksGoToQqOrToastWhenQqIsMissing() throws Exception {
        shadowOf(app).checkActivities(true);
        // The link carries percent-encoded text, which must reach the share decoded.
        String link = "https://myun.tenpay.com/pay?x=%E4%BD%A0";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // While no QQ activity resolves, the link gives a toast and finishes the activity.
        assertEquals("QQ can't be found!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        // Registering JumpActivity with a text/plain SEND filter makes it resolvable, so the
        // decoded link is sent to that component as text.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(qq);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(qq, filter);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(qq, share.getComponent());
        assertEquals("https://myun.tenpay.com/pay?x=你", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clickShowsProgressAndOpensAppSchemesInAPayWebView() {
        // click shows a progress dialog and starts the app scheme from the main looper, hence the
        // idle before checking.
        activity.click("alipays://platformapi/startapp?appId=1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("alipays", intent.getScheme());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void theBridgeAnswersOnlyPagesFromThePayPagesOrigin() throws Exception {
        // After a page on another origin starts, click and invoke start nothing; a page back on
        // the pay origin makes click work again.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://other.example/page", null);
        activity.click("alipays://platformapi/startapp?appId=1");
        activity.invoke(pageParams("5", "http://pay.example/q"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://pay-1.example/pay/next", null);
        activity.click("alipays://platformapi/startapp?appId=1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("alipays", shadowOf(app).getNextStartedActivity().getScheme());
    }

    @Test
    public void qrPayTypeThreeSavesTheCodeAndOpensTheScanner() throws Exception {
        grantStorage();
        // Type 3 saves the QR code as a file ending in _scan.jpg under the external qrcode folder,
        // opens the launcher with the scanner shortcut extra, and finishes.
        Intent scanner = invoked("3", "weixin://wxpay/bizpayurl?pr=abc");
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), scanner.getComponent());
        assertTrue(scanner.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));
        String[] saved = new File(Environment.getExternalStorageDirectory(), "qrcode").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith("_scan.jpg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrPayTypeFourSharesTheImageThroughTheFileProvider() throws Exception {
        grantStorage();
        // Type 4 saves a _share.jpg and sends it as a content URI from the app's file provider to
        // ShareImgUI.
        Intent share = invoked("4", "weixin://wxpay/bizpayurl?pr=def");
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), share.getComponent());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("bh.chess.dandan.com.fileprovider", image.getAuthority());
        assertTrue(image.getPath().endsWith("_share.jpg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherQrPayTypesShareTheDecodedUrl() throws Exception {
        grantStorage();
        Intent share = invoked("5", "http%3A%2F%2Fpay.example%2Fq%3Fa%3D1");
        assertEquals("text/*", share.getType());
        assertEquals("http://pay.example/q?a=1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutStorageItAsksThenPaysOrShowsSettings() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without storage, invoke asks for it with request code 1. A denial shows a settings
        // dialog and leaves the activity open; a later grant resumes the held payment and shares
        // its url as text.
        activity.invoke(pageParams("5", "http://pay.example/q"));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(settings);
        assertEquals("请设置存储权限", shadowOf(settings).getTitle().toString());
        assertFalse(activity.isFinishing());

        grantStorage();
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("http://pay.example/q", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
