package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.example.ExampleGame;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import standin.PublisherServices;

@RunWith(RobolectricTestRunner.class)
public class bfgUtilsTest {

    private static final String UDID = "0123456789abcdef0123456789abcdef01234567";

    private Application app;

    @Before
    public void setUp() {
        BfgTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
    }

    // settings only, without a game: the base context is the application
    private void settingsOnly() {
        bfgManager.setBaseContext(app);
        bfgSettings.initialize();
    }

    @Test
    public void startupRequestCarriesTheDeviceAndItsAnswerIsStored() throws Exception {
        PublisherServices services = PublisherServices.start();
        try {
            services.putStartupSetting("review_url", "market://details?id=standin.review");
            ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).create();
            services.pointSettingsAtMe();
            game.start().resume();

            PublisherServices.Request request = BfgTestSupport.idleFor(services, "/mobile/3/startup.php");
            BfgTestSupport.idleUntil(() -> "market://details?id=standin.review".equals(bfgSettings.get("review_url")));

            assertEquals(bfgUtils.bfgUDID(), request.param("bfgudid"));
            assertEquals(40, request.param("bfgudid").length());
            assertEquals(app.getPackageName(), request.param("bundle_id"));
            assertNotNull(request.param("package_version"));
            assertEquals("standin", bfgSettings.get("message_env"));
        } finally {
            services.stop();
        }
    }

    @Test
    public void standardizeGetURLTakesTheServerFromTheSettingAndAddsTheDevice() {
        settingsOnly();
        bfgSettings.set("BFGUDID", UDID);
        String device = "bfgudid=" + UDID + "&bundle_id=" + app.getPackageName();

        // no setting: the default server
        assertEquals("https://default.example/3/startup.php?package_version=7&" + device,
                bfgUtils.standardizeGetURL("mobile_service", "https://default.example", "VAR_SERVER/3/startup.php?package_version=7&"));

        bfgSettings.set("mobile_service", "http://127.0.0.1:9/mobile");
        assertEquals("http://127.0.0.1:9/mobile/3/a.php?" + device,
                bfgUtils.standardizeGetURL("mobile_service", "https://default.example", "VAR_SERVER/3/a.php"));
        assertEquals("http://127.0.0.1:9/mobile/3/a.php?x=1&" + device,
                bfgUtils.standardizeGetURL("mobile_service", "https://default.example", "VAR_SERVER/3/a.php?x=1"));
        assertEquals("http://127.0.0.1:9/mobile/3/a.php?" + device,
                bfgUtils.standardizeGetURL("mobile_service", "https://default.example", "VAR_SERVER/3/a.php?"));
    }

    @Test
    public void replaceURLKeywordsFillsTheDeviceValuesEncodedAndLeavesOthers() {
        settingsOnly();
        bfgSettings.set("BFGUDID", UDID);
        ShadowBuild.setModel("Pixel 7 Pro");
        ShadowBuild.setManufacturer("Go&gle");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";

        String url = bfgUtils.replaceURLKeywords(null, null,
                "VAR_KT_SERVER/cpu/?s=VAR_USERID&v_maj=VAR_APP_VERSION&d=VAR_DEVICE_MODEL&m=VAR_DEVICE_BRAND&u=VAR_UDID&g=VAR_GAME_ID&l=VAR_U1LINK",
                null);
        assertEquals("VAR_KT_SERVER/cpu/?s=VAR_USERID&v_maj=2.5&d=Pixel%207%20Pro&m=Go%26gle&u=" + UDID
                + "&g=bfglib&l=VAR_U1LINK", url);
        assertEquals("http://x/?u1=pm", bfgUtils.replace_U1LINK_Keywords("http://x/?u1=VAR_U1LINK", "pm"));
    }

    @Test
    public void dateWindowsHaveOpenBoundsAndFollowTheServerClock() {
        settingsOnly();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long hour = 3600 * 1000L;
        String past = f.format(new Date(System.currentTimeMillis() - hour));
        String future = f.format(new Date(System.currentTimeMillis() + hour));

        assertTrue(bfgUtils.isDateEnabled(null, null));
        assertTrue(bfgUtils.isDateEnabled(past, null));
        assertTrue(bfgUtils.isDateEnabled(null, future));
        assertTrue(bfgUtils.isDateEnabled(past, future));
        assertFalse(bfgUtils.isDateEnabled(future, null));
        assertFalse(bfgUtils.isDateEnabled(null, past));
        assertFalse(bfgUtils.isDateEnabled("soon", null));

        // the server's clock is two hours ahead: the window has closed there
        bfgTimeManager.initialize();
        bfgSettings.set(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, 2 * hour);
        assertFalse(bfgUtils.isDateEnabled(past, future));
        long skew = bfgTimeManager.sharedInstance().adjustedDate(1000L).getTime() - 1000L;
        assertEquals(2 * hour, skew);
    }

    @Test
    public void booleansAndIntegersComeFromStringsAndNumbers() {
        settingsOnly();
        Object[][] cases = {
                {"yes", true}, {"TRUE", true}, {"1", true}, {"no", false}, {"false", false}, {"0", false},
                {2, true}, {0, false}, {0.5, true}, {Boolean.TRUE, true},
        };
        for (Object[] c : cases) {
            bfgSettings.set("flag", c[0]);
            assertEquals("flag " + c[0], c[1], bfgSettings.getBoolean("flag", !(Boolean) c[1]));
        }
        bfgSettings.set("flag", "maybe");
        assertTrue(bfgSettings.getBoolean("flag", true));
        assertFalse(bfgSettings.getBoolean("flag", false));
        assertFalse(bfgUtils.stringToBoolean(null, false));

        Hashtable<String, Object> d = new Hashtable<>();
        d.put("a", "12");
        d.put("b", 3.9);
        d.put("c", "x");
        assertEquals(12, bfgUtils.readIntFromDictionary(d, "a", 0));
        assertEquals(3, bfgUtils.readIntFromDictionary(d, "b", 0));
        assertEquals(-1, bfgUtils.readIntFromDictionary(d, "c", -1));
        assertEquals(-1, bfgUtils.readIntFromDictionary(d, "missing", -1));
    }

    @Test
    public void pasteboardAndResourcesGiveEmptyOrNullWhenThereIsNothing() {
        settingsOnly();
        Hashtable<String, Object> shown = bfgUtils.getPasteboardItem("shown");
        assertNotNull(shown);
        assertTrue(shown.isEmpty());

        Hashtable<String, Object> entry = new Hashtable<>();
        entry.put("showOncePerUser", "2024-01-02 03:04:05");
        shown.put("42", entry);
        bfgUtils.setPasteboardItem("shown", shown);
        assertEquals(entry, bfgUtils.getPasteboardItem("shown").get("42"));

        assertEquals(null, bfgUtils.getJSONObjectFromRes("no_such_file"));
        assertEquals("google", bfgUtils.getJSONObjectFromRes("bfg_default_settings").get("app_store"));
    }
}
