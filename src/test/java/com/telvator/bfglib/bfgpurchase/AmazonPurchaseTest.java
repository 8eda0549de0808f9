/*
 * Takes the example game through in-app purchases with app_store "amazon": settings choose the
 * store before the activity starts, observers record each bfgPurchase and bfgVerification
 * notification as "name object", and the tests then fetch the user, product information,
 * purchases, restores and consumption. AppstoreStandIn.use swaps in per-test store behaviour such
 * as paying for a sku or owning receipts. PublisherServices is started before and stopped after
 * each test and takes the game's requests, including the verification call. Waiting is done with
 * BfgTestSupport.idleUntil on the recorded notifications, since store answers arrive
 * asynchronously.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.device.iap.AppstoreStandIn;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.example.ExampleGame;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PublisherServices;

/**
 * The example game with app_store "amazon" buys through bfgPurchaseAmazon and the Amazon Appstore stand-in
 * (stubs/com/amazon/device/iap, its user and catalogue from catalogue.json), which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {

    // from stubs/com/amazon/device/iap/catalogue.json
    private static final String USER = "amzn1.account.standin.player1";
    /**
     * Skus sold by the catalogue; the full game is the default product and costs $4.99, the level
     * pack 1.99.
     */
    private static final String FULL = "com.telvator.example.fullgame";
    private static final String PACK = "com.telvator.example.levelpack";
    private static final String HINTS = "com.telvator.example.hints";

    /**
     * Each name here is observed with the posted method, so only these notifications appear in
     * posted.
     */
    private static final String[] OBSERVED = {bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED,
            bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED, bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION,
            bfgPurchase.NOTIFICATION_PURCHASE_STARTED, bfgPurchase.NOTIFICATION_PURCHASE_FAILED,
            bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED, bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED,
            bfgPurchase.NOTIFICATION_RESTORE_COMPLETED, bfgPurchase.NOTIFICATION_PURCHASE_REVOKED,
            bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED, bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED,
            bfgVerification.NOTIFICATION_VERIFICATION_STARTED, bfgVerification.NOTIFICATION_VERIFICATION_FAILED,
            bfgVerification.NOTIFICATION_VERIFICATION_SUCCEEDED};

    /**
     * A CopyOnWriteArrayList lets notifications be appended while the test's waits stream over the
     * list.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private PublisherServices services;
    private ActivityController<ExampleGame> game;
    private bfgPurchaseAmazon store;

    /**
     * Called by name through addObserver; the object is a sku, the user id or null, so entries
     * read like "name null".
     */
    public void posted(NSNotification note) {
        posted.add(note.getName() + " " + note.getObject());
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

    // the game as it starts with app_store "amazon" stored in its settings; it sets the store up
    private void startGame(boolean withUser) {
        // The application is set as base context only long enough to store app_store and the
        // default product; it is cleared so the activity created next supplies its own context.
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        bfgSettings.initialize();
        bfgSettings.set("app_store", "amazon");
        bfgSettings.set("iap_default_product_id", FULL);
        bfgManager.setBaseContext(null);

        game = Robolectric.buildActivity(ExampleGame.class).create();
        // Run after create but before start, so the service URLs in settings point at the local
        // PublisherServices before the game contacts them.
        services.pointSettingsAtMe();
        // Observers are added before start and resume, so the billing start-up notifications are
        // recorded too.
        for (String name : OBSERVED) {
            NSNotificationCenter.defaultCenter().addObserver(this, "posted", name, null);
        }
        game.start().resume();
        // The cast holds because app_store is "amazon".
        store = (bfgPurchaseAmazon)bfgPurchase.sharedInstance();
        store.setupService(game.get());
        assertTrue(store.startUsingService());
        if (withUser) {
            getUser();
        }
    }

    // the user data, after which the store's purchase updates (a restore) follow
    private void getUser() {
        // Asking for user data is followed by the store's purchase updates; RESTORE_COMPLETED with
        // a null object marks that both arrived.
        store.resumeUsingService();
        awaitPosted(bfgPurchase.NOTIFICATION_RESTORE_COMPLETED + " null");
    }

    // skus the catalogue sells
    private void getProducts(String... skus) {
        assertTrue(store.acquireProductInformation(Arrays.asList(skus)));
        // Every PRODUCTINFORMATION entry in posted counts, so this waits for one per sku only when
        // none were recorded before.
        BfgTestSupport.idleUntil(() -> posted.stream().filter(
                n -> n.startsWith(bfgPurchase.NOTIFICATION_PURCHASE_PRODUCTINFORMATION)).count() == skus.length);
    }

    private void awaitPosted(String note) {
        BfgTestSupport.idleUntil(() -> posted.contains(note));
    }

    @Test
    public void exampleGameGetsUserAndProductsAndAPurchaseEndsUnpaid() {
        startGame(true);

        assertTrue(posted.contains(bfgPurchase.NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED + " null"));
        assertTrue(posted.contains(bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED + " " + USER));
        assertEquals(USER, store.getCurrentUser());
        // The user id is also written to settings under iap_amzn_user_id.
        assertEquals(USER, bfgSettings.getString("iap_amzn_user_id", null));

        getProducts(FULL, PACK);
        // Without a sku, productInformation answers for iap_default_product_id, here the full
        // game.
        assertEquals("$4.99", store.productInformation().get("price"));
        assertEquals("Level pack", store.productInformation(PACK).get("title"));
        assertEquals("Full game", store.getVolatileInventory().getSkuDetails(FULL).getTitle());

        posted.clear();
        // beginPurchase with no argument buys the default product; the unpaid store makes it fail
        // with no verification step.
        assertTrue(store.beginPurchase());
        awaitPosted(bfgPurchase.NOTIFICATION_PURCHASE_FAILED + " " + FULL);
        assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_PURCHASE_STARTED + " " + FULL,
                bfgPurchase.NOTIFICATION_PURCHASE_FAILED + " " + FULL), posted);
        // the purchase is over: it may be begun again
        assertFalse(store.isPurchaseActive(FULL));
        assertTrue(store.canStartPurchase());
        // A failed purchase leaves nothing in the volatile inventory.
        assertNull(store.getVolatileInventory().getPurchase(FULL));
    }

    @Test
    public void paidPurchaseGoesToVerificationWhichRefusesIt() {
        // only here is the store paid
        AppstoreStandIn.use(new AppstoreStandIn() {
            @Override
            protected boolean pays(String sku) {
                return true;
            }
        });
        startGame(true);
        getProducts(PACK);

        posted.clear();
        // The upper-case sku is accepted, yet every notification names the lower-case id.
        assertTrue(store.beginPurchase(PACK.toUpperCase()));
        awaitPosted(bfgPurchase.NOTIFICATION_PURCHASE_FAILED + " " + PACK);
        assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_PURCHASE_STARTED + " " + PACK,
                bfgVerification.NOTIFICATION_VERIFICATION_STARTED + " " + PACK,
                bfgVerification.NOTIFICATION_VERIFICATION_FAILED + " " + PACK,
                bfgPurchase.NOTIFICATION_PURCHASE_FAILED + " " + PACK), posted);

        // idleFor waits until PublisherServices has taken a request to that path; its parameters
        // come from the purchase, the user and the product information.
        PublisherServices.Request request = BfgTestSupport.idleFor(services, "/purchase/3/amazon_verify.php");
        // The paid purchase stays in the volatile inventory even though verification refused it.
        AmazonPurchase bought = (AmazonPurchase)store.getVolatileInventory().getPurchase(PACK);
        assertEquals(PACK, request.param("product_id"));
        assertEquals(bought.getReceiptId(), request.param("receipt_id"));
        assertEquals(USER, request.param("user_id"));
        assertEquals("1.99", request.param("price"));
        assertTrue(request.param("receipt").contains(bought.getReceiptId()));
        // verification is over and the purchase no longer under way
        assertTrue(bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty());
        assertFalse(store.isPurchaseActive(PACK));
    }

    @Test
    public void storePurchaseOfAnotherProductThanTheOneBegunFailsTheDeviceCheck() {
        // only here is the store paid, for the level pack
        AppstoreStandIn.use(new AppstoreStandIn() {
            @Override
            protected boolean pays(String sku) {
                return sku.equals(PACK);
            }
        });
        startGame(true);
        getProducts(FULL, PACK);

        // the level pack is asked of the store directly, the full game is begun; the store answers the pack first
        posted.clear();
        // completePurchase asks the store for the pack without beginning it, so the pack's answer
        // arrives while the full game is the purchase begun.
        store.completePurchase(PACK);
        assertTrue(store.beginPurchase(FULL));
        awaitPosted(bfgPurchase.NOTIFICATION_PURCHASE_FAILED + " " + FULL);
        // The mismatch is caught on the device: verification fails for the begun product without
        // ever starting, and no /purchase/ request is sent.
        assertTrue(posted.toString(), posted.contains(bfgVerification.NOTIFICATION_VERIFICATION_FAILED + " " + FULL));
        assertFalse(posted.toString(), posted.stream().anyMatch(n -> n.startsWith(bfgVerification.NOTIFICATION_VERIFICATION_STARTED)));
        assertTrue(services.received().stream().noneMatch(r -> r.path.startsWith("/purchase/")));
    }

    @Test
    public void restoreReportsOwnedEntitlementsAndRevokedOnes() {
        // what the user bought earlier: the full game, hints, and the level pack, since refunded
        AppstoreStandIn.use(new AppstoreStandIn() {
            @Override
            protected List<Receipt> receipts() {
                // The third receipt, with true as its last argument, is the refunded pack, which
                // the restore below reports as revoked.
                return Arrays.asList(new Receipt("r1", FULL, ProductType.ENTITLED, false),
                        new Receipt("r2", HINTS, ProductType.CONSUMABLE, false),
                        new Receipt("r3", PACK, ProductType.ENTITLED, true));
            }
        });
        // Without the user, products are fetched first; getting the user then runs the restore.
        startGame(false);
        getProducts(FULL, PACK, HINTS);

        // getting the user restores; the store answers in two batches
        posted.clear();
        getUser();
        // The consumable HINTS receipt gets no notification and, like the revoked pack, stays out
        // of the inventory.
        assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED + " " + USER,
                bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED + " " + FULL,
                bfgPurchase.NOTIFICATION_PURCHASE_REVOKED + " " + PACK,
                bfgPurchase.NOTIFICATION_RESTORE_COMPLETED + " null"), posted);
        assertNotNull(store.getVolatileInventory().getPurchase(FULL));
        assertNull(store.getVolatileInventory().getPurchase(PACK));
        assertNull(store.getVolatileInventory().getPurchase(HINTS));

        // while a restore runs, its product is not bought
        posted.clear();
        store.restorePurchase();
        // While the restore is running its product cannot be bought; the check passes again once
        // RESTORE_COMPLETED arrives.
        assertFalse(store.canStartPurchase(FULL));
        awaitPosted(bfgPurchase.NOTIFICATION_RESTORE_COMPLETED + " null");
        assertTrue(posted.contains(bfgPurchase.NOTIFICATION_RESTORE_SUCCEEDED + " " + FULL));
        assertTrue(store.canStartPurchase(FULL));

        // only an owned consumable is consumed
        posted.clear();
        // HINTS is not owned and FULL is an entitlement, so both consumptions fail and FULL stays
        // in the inventory.
        store.consumePurchase(HINTS);
        store.consumePurchase(FULL);
        BfgTestSupport.idleUntil(() -> posted.size() == 2);
        assertEquals(Arrays.asList(bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED + " " + HINTS,
                bfgPurchase.NOTIFICATION_PURCHASE_CONSUMPTION_FAILED + " " + FULL), posted);
        assertNotNull(store.getVolatileInventory().getPurchase(FULL));
    }

    @Test
    public void canStartPurchaseNeedsNetworkUserProductAndNoPurchaseUnderWay() {
        startGame(false);
        getProducts(FULL);

        // no user yet
        assertFalse(store.canStartPurchase(FULL));
        posted.clear();
        assertFalse(store.beginPurchase(FULL));
        getUser();
        assertFalse(posted.contains(bfgPurchase.NOTIFICATION_PURCHASE_STARTED + " " + FULL));

        assertTrue(store.canStartPurchase(FULL));
        // Skus are compared without regard to case; PACK was never fetched, so it fails.
        assertTrue(store.canStartPurchase(FULL.toUpperCase()));
        // no product information
        assertFalse(store.canStartPurchase(PACK));

        // a purchase under way, until the store answers
        posted.clear();
        // completePurchase marks FULL active until the unpaid store's answer ends it.
        store.completePurchase(FULL);
        assertTrue(store.isPurchaseActive(FULL));
        assertFalse(store.canStartPurchase(FULL));
        awaitPosted(bfgPurchase.NOTIFICATION_PURCHASE_FAILED + " " + FULL);
        assertTrue(store.canStartPurchase(FULL));

        // no network
        ConnectivityManager cm = (ConnectivityManager)game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network makes both checks fail, including beginPurchase of the
        // default product.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(store.canStartPurchase(FULL));
        assertFalse(store.beginPurchase());
    }
}
