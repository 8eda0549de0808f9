package com.telvator.bfglib.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.PublisherServices;

/**
 * Starts the example game: Robolectric plays Android's part (creates the game's activity, resumes
 * it, runs the loopers, stops it) against the stand-in publisher services and stores, and prints
 * what the library posted and what the stand-in server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    /**
     * Only these names are observed, so only they reach posted and the printout; an await on a
     * name missing here can never be met through posted.
     */
    private static final String[] SHOWN = {"bfg_app_resume", "BFUDID_NOTIFICATION_UPDATED",
            "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "bfg_app_pause",
            bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED, bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_FAILED,
            bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED, bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION,
            bfgPurchase.NOTIFICATION_PURCHASE_STARTED, bfgPurchase.NOTIFICATION_PURCHASE_FAILED,
            bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED};

    /**
     * Notification names in the order they arrived; JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> posted = new ArrayList<>();
    private PublisherServices services;
    private ActivityController<ExampleGame> game;

    /**
     * Called by the notification center for the selector string "posted" that startGame registers,
     * so the name and public signature must stay as they are.
     */
    public void posted(NSNotification note) {
        posted.add(note.getName());
        System.out.println("game got    " + note.getName() + (note.getObject() != null ? " (" + note.getObject() + ")" : ""));
    }

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        services = PublisherServices.start();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
    }

    private void startGame() {
        // create() runs ExampleGame.onCreate, which initializes bfgManager; start and resume are
        // left to each test so setup can happen in between.
        game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        for (String name : SHOWN) {
            NSNotificationCenter.defaultCenter().addObserver(this, "posted", name, null);
        }
    }

    private void await(String name) {
        // Runs the loopers until the name has been recorded, since store answers are posted to the
        // main looper rather than delivered inline.
        BfgTestSupport.idleUntil(() -> posted.contains(name));
    }

    private void endGame() {
        game.pause().stop();
        BfgTestSupport.idleFor(services, "/reporting");
        for (PublisherServices.Request r : services.received()) {
            System.out.println("stand-in    " + r);
        }
        assertTrue(posted.contains("bfg_app_pause"));
    }

    @Test
    public void googlePlayGame() throws Exception {
        System.out.println("--- the example game with Google Play billing");
        InAppBillingServiceStandIn billing = Robolectric.setupService(InAppBillingServiceStandIn.class);
        // price_amount_micros is the price times one million: 0.99 × 1,000,000 = 990000.
        billing.putProduct("{\"productId\":\"gold\",\"price\":\"$0.99\",\"price_amount_micros\":\"990000\",\"price_currency_code\":\"USD\",\"title\":\"Gold\"}");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingServiceStandIn.BIND_INTENT, InAppBillingServiceStandIn.NAME, billing.onBind(null));
        startGame();
        // Set up between create and start, so billing is connecting when resume runs.
        bfgPurchase.sharedInstance().setupService(game.get());
        game.start().resume();
        await(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED);

        bfgPurchase.sharedInstance().acquireProductInformation("gold");
        await(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION);
        bfgPurchase.sharedInstance().beginPurchase("gold");
        // the store's buy screen answers, and Android hands its result back to the game
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Creating the buy screen from the intent the library started makes it set the result it
        // hands back.
        Activity screen = Robolectric.buildActivity(InAppBillingServiceStandIn.BuyActivity.class, buy).create().get();
        // Feeds that result to the game's onActivityResult under the request code of the game's
        // last intent-sender request, as Android would.
        shadowOf(game.get()).callOnActivityResult(shadowOf(game.get()).getLastIntentSenderRequest().requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED);
        endGame();
    }

    @Test
    public void amazonAppstoreGame() {
        System.out.println("--- the example game with app_store amazon");
        // Writes app_store=amazon into the settings under the application context, then clears the
        // base context again before the game starts.
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        bfgSettings.initialize();
        bfgSettings.set("app_store", "amazon");
        bfgSettings.write();
        bfgManager.setBaseContext(null);
        startGame();
        game.start().resume();
        bfgPurchase store = bfgPurchase.sharedInstance();
        // Here the service is set up only after the activity has resumed, then started and resumed
        // by hand.
        store.setupService(game.get());
        store.startUsingService();
        store.resumeUsingService();
        await(bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED);

        store.acquireProductInformation("com.telvator.example.fullgame");
        await(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION);
        store.beginPurchase("com.telvator.example.fullgame");
        // The default AppstoreStandIn never pays, so the purchase answers FAILED.
        await(bfgPurchase.NOTIFICATION_PURCHASE_FAILED);
        endGame();
    }
}
