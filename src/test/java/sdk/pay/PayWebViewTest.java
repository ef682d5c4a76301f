/*
 * Tests PayWebView, which is built on the application with a PayConfig that the tests change after
 * creation. loadPayUrl either loads a page or, for an app scheme, starts a browsable intent;
 * passing true as its second argument starts nothing. pageLoaded loads an ordinary page and
 * returns its WebViewClient so that navigations can be driven directly.
 */
package sdk.pay;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.pay.model.PayConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayWebViewTest {
    private Application app;
    private PayConfig config;
    private PayWebView webView;

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        config = new PayConfig();
        webView = new PayWebView(app, config);
    }

    private WebViewClient pageLoaded() {
        webView.loadPayUrl("http://pay-1.example/pay/page?token=t&type=4", false);
        assertEquals("http://pay-1.example/pay/page?token=t&type=4", shadowOf(webView).getLastLoadedUrl());
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void appSchemesStartAnIntentAndPilotRunsOnlyLog() {
        // With true, the weixin URL starts nothing; with false, it starts a browsable intent
        // carrying the URL, and the load leaves JavaScript disabled.
        webView.loadPayUrl("weixin://wap/pay?prepayid=9", true);
        assertNull(shadowOf(app).getNextStartedActivity());

        webView.loadPayUrl("weixin://wap/pay?prepayid=9", false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("weixin://wap/pay?prepayid=9", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void navigationToAnAppSchemeOrASchemeParameterStartsIt() {
        WebViewClient client = pageLoaded();
        // A direct app scheme starts that scheme, and an https link with a scheme parameter starts
        // the decoded value of that parameter.
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?saId=10000007"));
        assertEquals("alipays", shadowOf(app).getNextStartedActivity().getScheme());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "https://qr.example/go?scheme=mqqapi%3A%2F%2Fforward%2Furl%3Fsrc_type%3Dweb"));
        assertEquals("mqqapi://forward/url?src_type=web", shadowOf(app).getNextStartedActivity().getDataString());

        // With starts checked, an unresolvable scheme is still consumed and nothing starts.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mqqapi://forward/url?src_type=web"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void normalNavigationJumpsToTheConfiguredElementOnlyWhenSet() {
        WebViewClient client = pageLoaded();
        // With no element id set, an ordinary navigation returns false and loads nothing new.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/next"));
        assertEquals("http://pay-1.example/pay/page?token=t&type=4", shadowOf(webView).getLastLoadedUrl());

        // The config is read on each navigation, so values set after creation take effect. Once
        // both are set, the same navigation loads JavaScript that jumps to the named element's
        // value, and still starts no app.
        config.setImgId("qr");
        config.setAliUrl("https://qr.alipay.example/x");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/next"));
        assertEquals("javascript:window.location.href=document.getElementById('qr').value",
                shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
