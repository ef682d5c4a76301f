/*
 * Tests PayUtil against the shared PayServer, covering the server list, the token and pay-type
 * fetch, pay parameters, the page or intent each pay type opens, status polling and teardown.
 * setUp resets the server, registers merchant app-1 offering types 3, 4 and 12, and clears
 * ServerConfig.currentServer so the server list is fetched again. It then builds PayUtil on a real
 * AppActivity. Errors arrive as messages in exceptions, the data listener records whether it ran
 * on the main looper, and server.count tells how often each path was hit. Most tests call
 * getTokenAndTypes before asking to pay.
 */
package sdk.pay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bh.chess.dandan.com.AppActivity;
import sdk.pay.constant.DefaultServerUrls;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.ServerConfig;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;
import standin.MainLooper;
import standin.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayUtilTest {
    /**
     * The key and vector must match the merchant registered in setUp;
     * serverErrorRepliesReachTheCallback registers a different key so that the server rejects the
     * token request.
     */
    private static final String KEY = "merchant-key-01";
    private static final String VECTOR = "vector-0123";
    /**
     * getTokenStopsWithoutNetworkOrWithAMissingOrderField uses a copy of this order with the
     * second field empty to get DATA_EXCEPTION.
     */
    private static final TokenParam ORDER = new TokenParam("user-1", "order-1", "100", "http://game.example/return",
            "http://game.example/notify", "20261217120000", "sign-1", "3");

    private PayServer server;
    private Activity activity;
    private PayUtil payUtil;
    /**
     * It is synchronized so that additions made from another thread are seen safely by the test
     * thread.
     */
    private final List<String> exceptions = Collections.synchronizedList(new ArrayList<>());
    private final List<Boolean> dataResults = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Each call records true if the callback ran on the main looper; the list-fetch test expects
     * exactly one true.
     */
    private final PayGetPayTypeListener dataListener =
            () -> dataResults.add(Looper.myLooper() == Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        // shared() gives one server across tests, so it is reset before this test's merchant is
        // registered.
        server = PayServer.shared();
        server.reset();
        // The types are offered as 3, 4 and 12, and the list check expects them back in that
        // order.
        server.registerMerchant("app-1", KEY, VECTOR).offer(3, "WeChat", false, true)
                .offer(4, "Alipay", false, false).offer(12, "Bank", false, false);
        // currentServer is static, so clearing it makes the first getToken fetch
        // /sdk/serverlistNew again.
        ServerConfig.currentServer = null;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The fifth argument "jft" is accepted here, while "xyz" in the bad-values test is
        // refused.
        payUtil = new PayUtil(activity, "app-1", KEY, VECTOR, "jft", exceptions::add, true);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // An installed package makes PayUtil's check for the matching pay app pass.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void getTokenAndTypes() {
        // Counting from the current size lets this helper be called more than once in a test.
        int before = dataResults.size();
        payUtil.getToken(ORDER, dataListener);
        assertTrue(MainLooper.idleUntil(() -> dataResults.size() > before, 10000));
    }

    private Intent nextStarted() {
        // A start may follow a background reply, so wait for one to be queued;
        // getNextStartedActivity then removes it, so the next call sees only later starts.
        MainLooper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void badSetUpValuesAreNamedAndLaterCallsReportInitError() {
        // A key three times too long plus an unknown fifth argument: the constructor's toast names
        // both, and getToken then reports INIT_PARAMS_ERROR without sending any request.
        PayUtil bad = new PayUtil(activity, "app-1", KEY + KEY + KEY, VECTOR, "xyz", exceptions::add, true);
        assertEquals("key is error system is error", ShadowToast.getTextOfLatestToast());

        bad.getToken(ORDER, dataListener);
        MainLooper.idleFor(100);
        assertEquals(Collections.singletonList(PayExceptionType.INIT_PARAMS_ERROR.getMessage()), exceptions);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void getTokenFetchesListTokenAndPayTypesThenKeepsTheList() {
        getTokenAndTypes();
        assertEquals(Collections.singletonList(true), dataResults);
        List<Integer> ids = new ArrayList<>();
        for (PayTypeModel model : payUtil.getPayTypeModels()) {
            ids.add(model.getTypeid());
        }
        assertEquals(List.of(3, 4, 12), ids);
        // The first server in the fetched list becomes current, and the list is stored under
        // PaySdkMsg in the paySdk preferences.
        assertEquals("http://pay-1.example", ServerConfig.currentServer);
        assertTrue(activity.getSharedPreferences("paySdk", Context.MODE_PRIVATE).contains("PaySdkMsg"));

        // On the second run the stored list is reused: it is fetched once, while the token and pay
        // types are fetched twice each.
        getTokenAndTypes();
        assertEquals(1, server.count("/sdk/serverlistNew"));
        assertEquals(2, server.count("/sdk/getToken"));
        assertEquals(2, server.count("/sdk/getPayTypes"));
        assertTrue(exceptions.isEmpty());
    }

    @Test
    public void aFailingListUsesTheDefaultServer() {
        // When the list request fails, DefaultServerUrls.JFT becomes current and the token is
        // still fetched, exactly once.
        server.listFails = true;
        getTokenAndTypes();
        assertEquals(DefaultServerUrls.JFT, ServerConfig.currentServer);
        assertEquals(1, server.count("/sdk/getToken"));
    }

    @Test
    public void aFailingTokenRequestIsReportedAndMovesToTheNextServer() {
        // With the first listed host down, GET_TOKEN_FAILURE is reported and currentServer moves
        // to the second host; a retry then succeeds without fetching the list again.
        server.downHosts.add("pay-1.example");
        payUtil.getToken(ORDER, dataListener);
        assertTrue(MainLooper.idleUntil(() -> "http://pay-2.example".equals(ServerConfig.currentServer), 10000));
        // The wait above is for the server switch, so a short idle lets the exception callback
        // land too.
        MainLooper.idleFor(50);
        assertEquals(PayExceptionType.GET_TOKEN_FAILURE.getMessage(), exceptions.get(0));

        getTokenAndTypes();
        assertEquals(1, server.count("/sdk/serverlistNew"));
    }

    @Test
    public void serverErrorRepliesReachTheCallback() {
        // A merchant key that differs from PayUtil's makes the server answer with an error, which
        // is reported as GET_TOKEN_FAILURE with no data callback.
        server.reset();
        server.registerMerchant("app-1", "another-key", VECTOR);
        payUtil.getToken(ORDER, dataListener);
        assertTrue(MainLooper.idleUntil(() -> !exceptions.isEmpty(), 10000));
        assertEquals(Collections.singletonList(PayExceptionType.GET_TOKEN_FAILURE.getMessage()), exceptions);
        assertTrue(dataResults.isEmpty());
    }

    @Test
    public void getTokenStopsWithoutNetworkOrWithAMissingOrderField() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network, getToken fails before sending any request.
        shadowOf(manager).setActiveNetworkInfo(null);
        payUtil.getToken(ORDER, dataListener);
        MainLooper.idleFor(100);
        assertEquals(Collections.singletonList(PayExceptionType.NET_WORK_NOT_AVAILABLE.getMessage()), exceptions);
        assertEquals(0, server.requests.size());

        shadowOf(manager).setActiveNetworkInfo(connected);
        // The empty second field gives DATA_EXCEPTION without a token request; the last
        // getTokenAndTypes shows that PayUtil still works after both errors.
        payUtil.getToken(new TokenParam("user-1", "", "100", "r", "n", "t", "s", "3"), dataListener);
        assertTrue(MainLooper.idleUntil(() -> exceptions.size() == 2, 10000));
        assertEquals(PayExceptionType.DATA_EXCEPTION.getMessage(), exceptions.get(1));
        assertEquals(0, server.count("/sdk/getToken"));
        assertTrue(dataResults.isEmpty());

        getTokenAndTypes();
    }

    @Test
    public void aSimSerialRefusedBySystemStillGetsTheToken() {
        // READ_PHONE_STATE is added to the package as granted while TelephonyManager is told to
        // refuse it, so the permission check passes but the phone-state read is refused; the token
        // must still arrive with no error.
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        int n = app.requestedPermissions.length;
        app.requestedPermissions = Arrays.copyOf(app.requestedPermissions, n + 1);
        app.requestedPermissions[n] = Manifest.permission.READ_PHONE_STATE;
        app.requestedPermissionsFlags = Arrays.copyOf(app.requestedPermissionsFlags, n + 1);
        app.requestedPermissionsFlags[n] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

        getTokenAndTypes();
        assertTrue(exceptions.isEmpty());
    }

    @Test
    public void payNeedsItsAppAndOpensThePageByTypeAndOpenFlag() {
        getTokenAndTypes();
        // Type 3 without com.tencent.mm reports WECHAT_NOT_AVAILABLE. Once it is installed, a
        // PayWebViewActivity opens with a token URL. Type 4 loads into payImpl's own webView, and
        // type 12 opens a browsable VIEW intent, giving three getPayParams requests in all.
        payUtil.getPayParam(3);
        MainLooper.idleFor(100);
        assertEquals(Collections.singletonList(PayExceptionType.WECHAT_NOT_AVAILABLE.getMessage()), exceptions);

        install("com.tencent.mm");
        payUtil.getPayParam(3);
        Intent page = nextStarted();
        assertEquals(PayWebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        assertTrue(url, url.startsWith("http://pay-1.example/pay/page?token=token-"));

        install("com.eg.android.AlipayGphone");
        payUtil.getPayParam(4);
        assertTrue(MainLooper.idleUntil(() -> shadowOf(payUtil.payImpl.webView).getLastLoadedUrl() != null, 10000));
        assertTrue(shadowOf(payUtil.payImpl.webView).getLastLoadedUrl().endsWith("&type=4"));

        payUtil.getPayParam(12);
        Intent bank = nextStarted();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertTrue(bank.getDataString().endsWith("&type=12"));
        assertTrue(bank.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(3, server.count("/sdk/getPayParams"));
    }

    @Test
    public void aSecondPayWithTheSameTokenReusesItsParameters() {
        install("com.tencent.mm");
        getTokenAndTypes();
        payUtil.getPayParam(3);
        String first = nextStarted().getStringExtra("url");
        // A second pay with the same token and type reuses the stored parameters, so there is only
        // one getPayParams request and the same URL.
        payUtil.getPayParam(3);
        assertEquals(first, nextStarted().getStringExtra("url"));
        assertEquals(1, server.count("/sdk/getPayParams"));
    }

    @Test
    public void oneStepPayOpensThePageFromOneRequest() {
        install("com.tencent.mm");
        // Passing a pay type instead of a listener makes getToken one step: a single stepPay
        // request opens the page, and /sdk/getToken is never called.
        payUtil.getToken(ORDER, 3);
        String url = nextStarted().getStringExtra("url");
        assertTrue(url, url.contains("/pay/page?token=token-"));
        assertEquals(1, server.count("/sdk/stepPay"));
        assertEquals(0, server.count("/sdk/getToken"));
    }

    @Test
    public void payStatusIsAskedOnlyAfterAPayOpened() {
        // Before any pay page has opened, getPayStatus sends nothing.
        payUtil.getPayStatus(statuses::add);
        MainLooper.idleFor(100);
        assertEquals(0, server.count("/sdk/getPayStatus"));

        install("com.tencent.mm");
        getTokenAndTypes();
        payUtil.getPayParam(3);
        String url = nextStarted().getStringExtra("url");
        payUtil.getPayStatus(statuses::add);
        assertTrue(MainLooper.idleUntil(() -> statuses.size() == 1, 10000));

        // The token is the text between "token=" and the first "&"; for "?token=token-5&type=3"
        // that is "token-5". Once that token is marked paid, status moves from 0 to 1, and a page
        // is opened again before the second poll.
        server.markPaid(url.substring(url.indexOf("token=") + 6, url.indexOf('&')));
        payUtil.getPayParam(3);
        nextStarted();
        payUtil.getPayStatus(statuses::add);
        assertTrue(MainLooper.idleUntil(() -> statuses.size() == 2, 10000));
        assertEquals(List.of(0, 1), statuses);
    }

    @Test
    public void destroyStopsTheThreadAndReleasesTheWebView() throws Exception {
        BasePay impl = payUtil.payImpl;
        payUtil.destroy();
        // join waits up to 5 seconds for destroy to end the handler thread; the webView field is
        // also cleared.
        impl.handlerThread.join(5000);
        assertFalse(impl.handlerThread.isAlive());
        assertNull(impl.webView);
    }
}
