/*
 * Runs ExampleGame with PublisherServices serving its settings and reads back what reached
 * Peltabex: milestone events, billboards and IAP events recorded in the Peltabex context.
 * Placements are logged only once Kontagent is ready, inside the playhaven start and end dates and
 * while the activity is resumed, and billboards turn their content callbacks into bfgPlacements
 * notifications. Verified purchases are reported with a price taken from an override setting, else
 * priceMicros, else the plain price. A push message in the launch intent marks the session as
 * push-opened and reaches Peltabex when push is set up.
 */
package com.telvator.bfglib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.event.PeltabexAnalyticsEvent;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexPurchase;
import com.peltabex.android.marketing.PeltabexReward;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGame;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServices;

@RunWith(RobolectricTestRunner.class)
public class PlacementsTest {
    /**
     * One day in milliseconds, 86,400,000, used to put the playhaven window a day either side of
     * now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private PublisherServices s;
    private ActivityController<ExampleGame> game;

    public static class Recorder {
        public final List<NSNotification> seen = new ArrayList<>();
        public void note(NSNotification n) { seen.add(n); }
    }

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        s = PublisherServices.start();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        s.stop();
    }

    /**
     * Formats now plus offset in the pattern the playhaven dates use; e.g. date(-DAY) is this time
     * yesterday.
     */
    private static String date(long offset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offset));
    }

    private static PeltabexContext peltabex() {
        return Peltabex.createContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Scopes of all recorded milestone events, oldest first; each logged placement shows up here.
     */
    private static List<String> milestones() {
        List<String> scopes = new ArrayList<>();
        for (PeltabexAnalyticsEvent e : peltabex().getRecordedEvents()) {
            if (e.getType().equals("milestone")) scopes.add((String) e.getValues().get("scope"));
        }
        return scopes;
    }

    private static PeltabexAnalyticsEvent lastIap() {
        PeltabexAnalyticsEvent last = null;
        for (PeltabexAnalyticsEvent e : peltabex().getRecordedEvents()) {
            if (e.getType().equals("monetization_iap")) last = e;
        }
        return last;
    }

    /**
     * The most recent billboard for the scope, or null if none was made.
     */
    private static PeltabexBillboard billboard(String scope) {
        PeltabexBillboard last = null;
        for (PeltabexBillboard b : peltabex().getBillboards()) {
            if (b.getScope().equals(scope)) last = b;
        }
        return last;
    }

    // Starts the game against the stand-in (whose startup settings carry Kontagent api keys) and waits
    // until Kontagent is ready for Peltabex; the startup placement "game_launched" is then logged.
    private void startGame(Intent intent) throws Exception {
        game = Robolectric.buildActivity(ExampleGame.class, intent).create();
        s.pointSettingsAtMe();
        // The playhaven window runs from yesterday to tomorrow, so the date check passes.
        s.putStartupSetting("playhaven", new JSONObject().put("start_datetime", date(-DAY)).put("end_datetime", date(DAY)));
        game.start().resume();
        // placements handle the startup settings right after Kontagent, in the same dispatch
        BfgTestSupport.idleUntil(() -> bfgKontagent.sharedInstance().isReadyForPeltabex());
        // Exactly one milestone after start: game_launched.
        assertEquals(Arrays.asList("game_launched"), milestones());
    }

    private Recorder observe(String... names) {
        Recorder r = new Recorder();
        // Every name calls note on the same recorder, so seen keeps one order across all names.
        for (String n : names) NSNotificationCenter.defaultCenter().addObserver(r, "note", n, null);
        return r;
    }

    @Test
    public void placementReachesPeltabexAndBillboardHandlerPostsNotifications() throws Exception {
        startGame(new Intent());
        PeltabexBillboard launched = billboard("game_launched");
        assertFalse(launched.isDestroyed());

        bfgPlacements.sharedInstance().logPlacement(bfgPlacements.BFG_PLACEMENT_LEVEL_STARTED);
        assertEquals(Arrays.asList("game_launched", "level_started"), milestones());
        PeltabexBillboard billboard = billboard("level_started");
        // Logging a new placement adds its milestone and destroys the billboard of the previous
        // one.
        assertTrue(launched.isDestroyed());

        Recorder r = observe(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED,
                bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE,
                bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD,
                bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED);
        // Each callback below posts its own notification; they are delivered when the main looper
        // is idled.
        assertTrue(billboard.showContent("offer"));
        billboard.contentPurchased(Arrays.asList(new PeltabexPurchase("gems", 3)));
        JSONObject receipt = new JSONObject().put("signature", "abc");
        billboard.contentRewarded(Arrays.asList(new PeltabexReward("coins", 5, receipt), new PeltabexReward("gems", 1, null)));
        billboard.closeContent();
        shadowOf(Looper.getMainLooper()).idle();

        // Five: loaded, purchase, one unlock per reward (two), closed.
        assertEquals(5, r.seen.size());
        assertEquals("offer", ((Hashtable) r.seen.get(0).getObject()).get(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY));
        Hashtable purchase = (Hashtable) r.seen.get(1).getObject();
        assertEquals("gems", purchase.get(bfgPlacements.BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY));
        // The purchase quantity arrives as the string "3", while the reward quantity below stays
        // the Integer 5.
        assertEquals("3", purchase.get(bfgPlacements.BFG_PLACEMENT_PURCHASE_QUANTITY_KEY));
        Hashtable reward = (Hashtable) r.seen.get(2).getObject();
        assertEquals("coins", reward.get(bfgPlacements.BFG_PLACEMENT_REWARD_NAME_KEY));
        assertEquals(5, reward.get(bfgPlacements.BFG_PLACEMENT_REWARD_QUANTITY_KEY));
        // The receipt is handed on as the same JSONObject instance.
        assertSame(receipt, reward.get(bfgPlacements.BFG_PLACEMENT_REWARD_RECEIPT_KEY));
        // The reward with a null receipt leaves the key out; a Hashtable cannot hold a null value.
        assertFalse(((Hashtable) r.seen.get(3).getObject()).containsKey(bfgPlacements.BFG_PLACEMENT_REWARD_RECEIPT_KEY));
        assertEquals(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED, r.seen.get(4).getName());

        // pausing destroys the billboard; resuming makes the push billboard
        assertNull(billboard("push"));
        game.pause();
        // Pausing destroys the current billboard; resuming makes one for the push scope.
        assertTrue(billboard.isDestroyed());
        game.resume();
        assertFalse(billboard("push").isDestroyed());
    }

    @Test
    public void placementIsNotLoggedBeforeKontagentIsReadyOutsideTheDatesOrWithoutResumedActivity() throws Exception {
        game = Robolectric.buildActivity(ExampleGame.class).create();
        s.pointSettingsAtMe();
        // The kontagent startup setting is an empty object here.
        s.putStartupSetting("kontagent", new JSONObject());
        Recorder settings = observe(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED);
        game.start().resume();
        // Waits for the startup settings notification before logging the first placement.
        BfgTestSupport.idleUntil(() -> !settings.seen.isEmpty());
        // no Kontagent api keys: not ready for Peltabex
        bfgPlacements.sharedInstance().logPlacement("early");

        Hashtable<String, Object> keys = new Hashtable<>();
        keys.put("api_key1", "key");
        bfgSettings.set("kontagent", keys);
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With a key set and the settings notification posted again, Kontagent becomes ready; the
        // only milestone is game_resumed, so early was dropped, not queued.
        assertEquals(Arrays.asList("game_resumed"), milestones());

        Hashtable<String, Object> future = new Hashtable<>();
        future.put("start_datetime", date(DAY));
        // A start date tomorrow puts now before the window, so not_yet is not logged.
        bfgSettings.set("playhaven", future);
        bfgPlacements.sharedInstance().logPlacement("not_yet");
        bfgSettings.set("playhaven", new Hashtable<String, Object>());

        game.pause();
        bfgPlacements.sharedInstance().logPlacement("paused");
        // Still only game_resumed: early, not_yet and paused were all dropped.
        assertEquals(Arrays.asList("game_resumed"), milestones());
    }

    @Test
    public void verifiedPurchaseIsTrackedWithOverrideThenMicrosThenPlainPrice() throws Exception {
        startGame(new Intent());
        Hashtable<String, String> info = new Hashtable<>();
        info.put("price", "2.50");
        info.put("priceMicros", "1990000");
        info.put("currency", "EUR");
        // Product information goes in by reflection into the private mProductInformation table of
        // bfgPurchaseInternal, keyed by product id.
        Field f = bfgPurchaseInternal.class.getDeclaredField("mProductInformation");
        f.setAccessible(true);
        ((Hashtable<String, Object>) f.get(bfgPurchase.sharedInstance())).put("gems", info);

        // One pass per rule, each changing one input: override "4" gives 4.0; removing it falls
        // back to priceMicros, 1990000 / 1,000,000 = 1.99; removing priceMicros falls back to
        // "2.50" = 2.5. The == checks compare the same literals, so they match exactly.
        double[] expected = {4.0, 1.99, 2.5};
        for (double price : expected) {
            if (price == 4.0) bfgSettings.set("reporting_price_override", "4");
            if (price == 1.99) bfgSettings.set("reporting_price_override", null);
            if (price == 2.5) info.remove("priceMicros");
            NSNotificationCenter.defaultCenter().postNotification(
                    NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "gems"), 0);
            shadowOf(Looper.getMainLooper()).idle();
            PeltabexAnalyticsEvent iap = lastIap();
            assertEquals(price, (Double) iap.getValues().get("price"), 1e-9);
            assertEquals("EUR", iap.getValues().get("currency"));
            assertEquals("no USD price is known for EUR", 0.0, (Double) iap.getValues().get("priceUSD"), 0);
            assertEquals("gems", iap.getValues().get("product"));
        }

        info.put("currency", "USD");
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "gems"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With USD, the plain price 2.5 (no override, no micros) is also the USD price.
        assertEquals(2.5, (Double) lastIap().getValues().get("priceUSD"), 1e-9);

        // the debug dialog's purchase button tracks the placement as a free purchase in USD
        bfgPlacementsDebugUI.requestPlacementHandlingUserInput("debug_offer");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("debug_offer", lastIap().getValues().get("product"));
        assertEquals("USD", lastIap().getValues().get("currency"));
        // Tracked as product debug_offer in USD at price 0.
        assertEquals(0.0, (Double) lastIap().getValues().get("price"), 0);
    }

    @Test
    public void pushOpensSessionAndPeltabexSessionStartSetsUserAttributes() throws Exception {
        startGame(new Intent().putExtra(Peltabex.PUSH_MESSAGE_KEY, "welcome_back"));
        Field type = bfgManagerInternal.class.getDeclaredField("sessionStartType");
        type.setAccessible(true);
        // The push extra in the launch intent makes the session start type push_notification; the
        // field is private, so it is read by reflection.
        assertEquals("push_notification", type.get(bfgManager.sharedInstance()));

        // The rave reporter is a lambda returning the id expected below as RaveID.
        bfgReporting.sharedInstance().setRaveReporter(() -> "rave-7");
        // what bfgKontagent calls once ready when Play services are present (absent under Robolectric)
        bfgPushManager.setupPeltabexPush();
        PeltabexContext p = peltabex();
        assertTrue(p.isPushRegistered());
        assertEquals(Arrays.asList("welcome_back"), p.getOpenedPushMessages());
        // User attributes set at Peltabex session start: bfgUDID and RaveID.
        assertEquals(bfgUtils.bfgUDID(), PeltabexUserAttributes.getString(p, "bfgUDID"));
        assertEquals("rave-7", PeltabexUserAttributes.getString(p, "RaveID"));

        // back from the background: a new Peltabex session, and the push billboard shows the pushed content
        p.getUserAttributes().clear();
        // The attributes were just cleared, so the checks after resuming show they were set again.
        Recorder r = observe(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED);
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping and starting again begins a new Peltabex session.
        game.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bfgUtils.bfgUDID(), PeltabexUserAttributes.getString(p, "bfgUDID"));
        // The push billboard loads content named after the pushed message, welcome_back.
        assertEquals("welcome_back", ((Hashtable) r.seen.get(0).getObject()).get("contentName"));
    }
}
