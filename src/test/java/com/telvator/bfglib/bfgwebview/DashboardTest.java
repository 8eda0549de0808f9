package com.telvator.bfglib.bfgwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.example.ExampleGame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CacheResponse;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowHttpResponseCache;

import standin.PublisherServices;

/** The dashboard (GDN), opened by the example game with dashboard_active from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DashboardTest.ShadowGdnCache.class)
public class DashboardTest {

    /**
     * The device's HTTP response cache as the renderer leaves it: it holds the pages the preload
     * fetched; an only-if-cached request for anything else fails (Android answers 504, which its
     * connection raises as an exception) and never reaches the network.
     */
    @Implements(HttpResponseCache.class)
    public static class ShadowGdnCache extends ShadowHttpResponseCache {
        static final Set<String> pages = new HashSet<>();

        @Implementation
        protected CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            if (pages.contains(uri.toString())) {
                return new Page();
            }
            List<String> control = headers.get("Cache-Control");
            if (control != null && control.contains("only-if-cached")) {
                throw new RuntimeException("not cached: " + uri, null, false, false) { };
            }
            return null;
        }
    }

    static class Page extends SecureCacheResponse {
        public Map<String, List<String>> getHeaders() {
            Map<String, List<String>> h = new HashMap<>();
            h.put(null, List.of("HTTP/1.1 200 OK"));
            h.put("Content-Type", List.of("text/html"));
            return h;
        }
        public InputStream getBody() {
            return new ByteArrayInputStream("<div class='gdn-webview'></div>".getBytes());
        }
        public String getCipherSuite() { return null; }
        public List<Certificate> getLocalCertificateChain() { return null; }
        public List<Certificate> getServerCertificateChain() { return null; }
        public Principal getPeerPrincipal() { return null; }
        public Principal getLocalPrincipal() { return null; }
    }

    public final List<String> notes = new ArrayList<>();

    public void note(NSNotification n) {
        notes.add(n.getName());
    }

    private PublisherServices services;
    private ActivityController<ExampleGame> game;
    private ActivityController<bfgWebGDNViewController> dashboard;

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        ShadowGdnCache.pages.clear();
        services = PublisherServices.start();
        services.putStartupSetting("dashboard_active", 1);
        game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        NSNotificationCenter.defaultCenter().addObserver(this, "note", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        // launch: the startup settings switch the dashboard on
        game.start().resume();
        BfgTestSupport.idleUntil(() -> bfgSettings.getInteger("dashboard_active", 0) == 1);
    }

    @After
    public void tearDown() {
        // Android destroys a finished dashboard; that stops its timer
        if (dashboard != null && !dashboard.get().isDestroyed()) {
            dashboard.destroy();
        }
        BfgTestSupport.reset();
        services.stop();
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean reported(String counter) throws Exception {
        return (Boolean) field(bfgReporting.class, bfgReporting.sharedInstance(), counter);
    }

    private static int count(String counter) throws Exception {
        return (Integer) field(bfgReporting.class, bfgReporting.sharedInstance(), counter);
    }

    /** A resume within the dashboard timeout continues and preloads; the renderer caches what it loads. */
    private void preload(boolean dynamicToo) throws Exception {
        game.pause().stop().restart().resume();
        WebView loader = (WebView) field(bfgManagerInternal.class, null, "gdnLoader");
        WebViewClient client = shadowOf(loader).getWebViewClient();
        assertTrue(client instanceof bfgCacheWebViewClient);
        String dynamicPage = shadowOf(loader).getLastLoadedUrl();
        client.onPageFinished(loader, dynamicPage);
        ShadowGdnCache.pages.add((String) field(bfgCacheWebViewClient.class, null, "_gdn_static_url"));
        if (dynamicToo) {
            ShadowGdnCache.pages.add(dynamicPage);
        }
    }

    /** A resume after the dashboard timeout starts bfgWebGDNViewController; it is created here. */
    private ActivityController<bfgWebGDNViewController> resumeAfterTimeout() {
        bfgSettings.set("dashboard_timeout", -1);
        game.pause().stop().restart().resume();
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(bfgWebGDNViewController.class.getName(), started.getComponent().getClassName());
        dashboard = Robolectric.buildActivity(bfgWebGDNViewController.class, started).create();
        return dashboard;
    }

    @Test
    public void withNothingCachedTheDashboardRecordsNotShownClosesAndTheGameContinues() throws Exception {
        ActivityController<bfgWebGDNViewController> gdn = resumeAfterTimeout();

        assertTrue(gdn.get().isFinishing());
        assertTrue(reported("_gdnNotShown"));
        notes.clear();
        gdn.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED"), notes);
    }

    @Test
    public void thePreloadedPageThatReportsItselfValidIsShown() throws Exception {
        preload(true);
        bfgWebGDNViewController gdn = resumeAfterTimeout().get();
        WebView page = gdn.mWebView;
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://gdn.telvator.com/?"));

        // the renderer finishes the page, the controller asks it to report, the page answers valid
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains(".ReportPageValid()"));
        bfgControllerInterfaceForJavaScript bridge =
                (bfgControllerInterfaceForJavaScript) shadowOf(page).getJavascriptInterface("bfgWebGDNViewControllerInterface");
        Thread bridgeThread = new Thread(bridge::ReportPageValid);   // the page calls in on a bridge thread
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("javascript:sdkReady();", shadowOf(page).getLastLoadedUrl());
        assertTrue(reported("_gdnDynamicShown"));
        assertFalse(reported("_gdnNotShown"));
        assertFalse(gdn.isFinishing());
    }

    @Test
    public void aCachedStaticPageThatNeverReportsIsEndedByTheTimer() throws Exception {
        preload(false);   // the preload's dynamic page failed: only the static one is cached
        bfgSettings.set("gdnt", "100");
        bfgWebGDNViewController gdn = resumeAfterTimeout().get();
        assertTrue(shadowOf(gdn.mWebView).getLastLoadedUrl().startsWith("https://gdn.telvator.com/static/?"));
        assertFalse(gdn.isFinishing());

        BfgTestSupport.idleUntil(gdn::isFinishing);
        assertTrue(reported("_gdnNotShown"));
    }

    @Test
    public void thePageMessagesGoToTheSdkAndTapContinueCloses() throws Exception {
        preload(true);
        bfgWebGDNViewController gdn = resumeAfterTimeout().get();
        WebView page = gdn.mWebView;
        WebViewClient client = shadowOf(page).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.example.com/game"));
        assertTrue(client.shouldOverrideUrlLoading(page, "bfg://bfg_android_sdk/bfgTapListHeader"));
        assertEquals(1, count("_gdnTabTapCount"));
        assertTrue(client.shouldOverrideUrlLoading(page,
                "bfg://bfg_android_sdk/bfgOpenUrl?element=banner&url=market%3A%2F%2Fdetails%3Fid%3Dcom.example.game"));
        assertEquals(1, count("_gdnFeatureTapCount"));
        assertEquals("market://details?id=com.example.game",
                shadowOf(game.get()).getNextStartedActivity().getDataString());
        assertFalse(gdn.isFinishing());

        assertTrue(client.shouldOverrideUrlLoading(page, "bfg://bfg_android_sdk/bfgTapContinue"));
        assertTrue(gdn.isFinishing());
        assertFalse(reported("_gdnNotShown"));
    }

    @Test
    public void aPageThatFailsToLoadEndsTheDashboard() throws Exception {
        preload(true);
        bfgWebGDNViewController gdn = resumeAfterTimeout().get();
        WebView page = gdn.mWebView;
        assertFalse(gdn.isFinishing());

        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(gdn.isFinishing());
        assertTrue(reported("_gdnNotShown"));
    }
}
