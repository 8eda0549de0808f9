/*
 * Takes the example game through Google in-app billing, with the InAppBillingServiceStandIn
 * subclass PayingBilling bound through Robolectric's bindService shadow and PublisherServices
 * answering settings and purchase verification. Each observed notification is recorded in posted
 * as its name without "NOTIFICATION_" plus ":" and its object, and objects keeps the last object
 * per full name. A purchase is driven by buyScreen, which waits for the activity the game started,
 * storeAnswers, which runs that screen, and answer, which feeds its result to the game's
 * onActivityResult. filter then selects recorded entries by prefix, in the order they were posted.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.example.ExampleGame;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import standin.PurchaseStandIn;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {
    /**
     * Product details as the billing service lists them; 990000 micros is the $0.99 price.
     */
    private static final String GOLD = "{\"productId\":\"gold\",\"price\":\"$0.99\",\"price_amount_micros\":\"990000\","
            + "\"price_currency_code\":\"USD\",\"title\":\"Gold\",\"description\":\"A pile of gold\"}";
    /**
     * Registered with "NOTIFICATION_" in front, which posted strips again, so entries read like
     * "PURCHASE_FAILED:gold".
     */
    private static final String[] NAMES = {"BILLING_INITIALIZE_SUCCEEDED", "BILLING_INITIALIZE_FAILED",
            "PURCHASE_PRODUCTINFORMATION", "PURCHASE_PRODUCTINFORMATION_FAILED", "PURCHASE_STARTED", "PURCHASE_FAILED", "PURCHASE_SUCCEEDED",
            "PURCHASE_CONSUMPTION_FAILED", "RESTORE_SUCCEEDED", "RESTORE_COMPLETED", "POST_CURRENT_INVENTORY_SUCCEEDED",
            "VERIFICATION_STARTED", "VERIFICATION_FAILED", "VERIFICATION_SUCCEEDED"};

    private PublisherServices services;
    private PayingBilling billing;

    /** The billing stand-in as a test alone may set it: paid. */
    public static class PayingBilling extends InAppBillingServiceStandIn {
        boolean paid;

        @Override
        protected boolean pays() {
            return paid;
        }
    }
    private ActivityController<ExampleGame> game;
    private final List<String> posted = new ArrayList<>();
    private final Map<String, Object> objects = new HashMap<>();

    public void posted(NSNotification note) {
        posted.add(note.getName().replace("NOTIFICATION_", "") + ":" + note.getObject());
        // Keyed by the full name, so each notification keeps only its latest object.
        objects.put(note.getName(), note.getObject());
    }

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        services = PublisherServices.start();
        // The product is listed before the binder is registered, so the game's first query already
        // finds gold.
        billing = Robolectric.setupService(PayingBilling.class);
        billing.putProduct(GOLD);
        // Google Play's billing service, as the game's bindService reaches it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingServiceStandIn.BIND_INTENT, InAppBillingServiceStandIn.NAME, billing.onBind(null));
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
    }

    // the example game up to the store key of its startup settings: billing starts or fails
    private bfgPurchase startGame(String awaited) {
        // setupService runs after create and before start and resume, so billing starts when the
        // activity resumes and uses the settings pointed at the local services.
        game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        for (String name : NAMES) {
            NSNotificationCenter.defaultCenter().addObserver(this, "posted", "NOTIFICATION_" + name, null);
        }
        bfgPurchase.sharedInstance().setupService(game.get());
        game.start().resume();
        await(awaited);
        return bfgPurchase.sharedInstance();
    }

    private void await(String name) {
        // The colon keeps a name from matching a longer one: awaiting
        // "PURCHASE_PRODUCTINFORMATION" is not ended by "PURCHASE_PRODUCTINFORMATION_FAILED:gold".
        BfgTestSupport.idleUntil(() -> posted.stream().anyMatch(p -> p.startsWith(name + ":")));
    }

    // the store's buy screen, once the game's purchase flow (queued behind its other billing requests) started it
    private Intent buyScreen() {
        // peek waits without taking the intent; getNextStartedActivity then takes it, so the next
        // call waits for a newly started screen.
        BfgTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // the store's buy screen answers the purchase flow the game started; the result comes back to the game
    private void storeAnswers(Intent buy) {
        Activity screen = Robolectric.buildActivity(InAppBillingServiceStandIn.BuyActivity.class, buy).create().get();
        // The screen's result code and intent are read from what it set on creation.
        answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void answer(int resultCode, Intent data) {
        // The request code comes from the last IntentSender the game started, so only the newest
        // purchase flow is answered.
        shadowOf(game.get()).callOnActivityResult(shadowOf(game.get()).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    private boolean verificationRequested() {
        // Counts any /purchase/ request received so far in the test, not only the latest
        // purchase's.
        return services.received().stream().anyMatch(r -> r.path.startsWith("/purchase/"));
    }

    @Test
    public void exampleGameBuysUnpaidAndThePurchaseFails() {
        bfgPurchase store = startGame("BILLING_INITIALIZE_SUCCEEDED");
        assertFalse("no product information yet", store.canStartPurchase("gold"));

        // "Gold" is accepted and lookups ignore case, so "GOLD" finds the same price in micros.
        assertTrue(store.acquireProductInformation("Gold"));
        await("PURCHASE_PRODUCTINFORMATION");
        assertEquals("$0.99", store.productInformation("gold").get("price"));
        assertEquals("990000", store.productInformation("GOLD").get("priceMicros"));
        assertEquals("USD", store.productInformation("gold").get("currency"));
        assertTrue(store.canStartPurchase("gold"));

        assertTrue(store.beginPurchase("gold"));
        await("PURCHASE_STARTED");
        assertFalse("purchase under way", store.canStartPurchase("gold"));
        storeAnswers(buyScreen());
        await("PURCHASE_FAILED");
        // Among purchase and verification notifications only the failure appears, and no
        // verification request was made.
        assertEquals(Arrays.asList("PURCHASE_FAILED:gold"), filter("PURCHASE_F", "PURCHASE_SU", "VERIFICATION"));
        assertFalse(verificationRequested());
        assertTrue(store.canStartPurchase("gold"));

        ConnectivityManager cm = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected mobile network makes canStartPurchase refuse.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse("offline", store.canStartPurchase("gold"));
    }

    @Test
    public void storeKeyForAnotherDeviceDoesNotStartBilling() {
        // A store key encrypted for another device identifier than this one makes billing start-up
        // fail, after which product information fails too.
        services.putStartupSetting("android_store_key", PurchaseStandIn.encryptedStoreKey(
                RuntimeEnvironment.getApplication().getPackageName(), "1111111111111111111111111111111111111111"));
        bfgPurchase store = startGame("BILLING_INITIALIZE_FAILED");
        assertFalse(posted.toString(), posted.contains("BILLING_INITIALIZE_SUCCEEDED:null"));
        store.acquireProductInformation("gold");
        await("PURCHASE_PRODUCTINFORMATION_FAILED");
        assertFalse(store.canStartPurchase("gold"));
    }

    @Test
    public void forgedOtherProductAndPaidPurchasesDoNotPass() throws Exception {
        // A second product, silver, is listed so the store can later sell it in place of gold.
        billing.putProduct("{\"productId\":\"silver\",\"price\":\"$0.49\"}");
        bfgPurchase store = startGame("BILLING_INITIALIZE_SUCCEEDED");
        store.acquireProductInformation("gold");
        await("PURCHASE_PRODUCTINFORMATION");

        // a purchase signed with a key that is not the store's
        store.beginPurchase("gold");
        await("PURCHASE_STARTED");
        // The started screen is taken without running it, so the next buyScreen waits for a new
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the store's screen; a forger answers
        String data = "{\"productId\":\"gold\",\"purchaseToken\":\"t\",\"developerPayload\":\"x\"}";
        // The data is signed with a freshly made RSA key, not the store's, so the purchase fails
        // on the device with no verification notification or request.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign((PrivateKey) gen.generateKeyPair().getPrivate());
        signer.update(data.getBytes());
        answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", android.util.Base64.encodeToString(signer.sign(), 0)));
        await("PURCHASE_FAILED");
        assertFalse(verificationRequested());
        assertTrue(filter("VERIFICATION").isEmpty());

        // the store sells another product than the one begun: the device check fails it
        posted.clear();
        billing.paid = true;
        store.beginPurchase("gold");
        // The "sku" extra makes the screen sell silver while gold was begun; the device check
        // fails gold before any request is sent.
        storeAnswers(buyScreen().putExtra("sku", "silver"));
        await("PURCHASE_FAILED");
        assertEquals(Arrays.asList("VERIFICATION_FAILED:gold", "PURCHASE_FAILED:gold"),
                filter("VERIFICATION", "PURCHASE_F", "PURCHASE_SU"));
        assertFalse(verificationRequested());

        // paid in the store: the signed purchase goes to verification, which refuses it
        posted.clear();
        store.beginPurchase("gold");
        storeAnswers(buyScreen());
        // The request must carry both the signature and bfgudid parameters.
        PublisherServices.Request request = BfgTestSupport.idleFor(services, "/purchase/");
        assertTrue(request.query, request.query.contains("signature=") && request.query.contains("bfgudid="));
        await("PURCHASE_FAILED");
        assertEquals(Arrays.asList("VERIFICATION_STARTED:gold", "VERIFICATION_FAILED:gold", "PURCHASE_FAILED:gold"),
                filter("VERIFICATION", "PURCHASE_F", "PURCHASE_SU"));
        assertTrue(bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty());
    }

    @Test
    public void unansweredVerificationStaysQueuedUntilRetry() {
        bfgPurchase store = startGame("BILLING_INITIALIZE_SUCCEEDED");
        store.acquireProductInformation("gold");
        await("PURCHASE_PRODUCTINFORMATION");
        billing.paid = true;
        // The service address is kept so it can be restored before the retry.
        String purchaseService = bfgSettings.getString("purchase_service", null);
        bfgSettings.set("purchase_service", "http://127.0.0.1:1/purchase"); // nothing listens there

        store.beginPurchase("gold");
        storeAnswers(buyScreen());
        await("VERIFICATION_STARTED");
        // Once the attempt is no longer in progress, the unanswered verification is still queued
        // and blocks a new purchase of gold.
        BfgTestSupport.idleUntil(() -> !bfgGoogleVerification.sharedInstance()._verification_in_progress);
        assertFalse(bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty());
        assertFalse("a verification is queued", store.canStartPurchase("gold"));
        // No final notification is posted while the verification waits.
        assertTrue(filter("PURCHASE_F", "PURCHASE_SU", "VERIFICATION_F", "VERIFICATION_SU").isEmpty());

        // the service is back: the retry gets its refusal
        bfgSettings.set("purchase_service", purchaseService);
        ((bfgPurchaseInternal) store).retry();
        await("PURCHASE_FAILED");
        assertTrue(posted.contains("VERIFICATION_FAILED:gold"));
        assertTrue(store.canStartPurchase("gold"));
    }

    @Test
    public void restoreInventoryAndConsumeOfWhatIsNotOwned() {
        bfgPurchase store = startGame("BILLING_INITIALIZE_SUCCEEDED");
        store.acquireProductInformation("gold");
        await("PURCHASE_PRODUCTINFORMATION");

        store.restorePurchase("gold");
        assertFalse("restore under way", store.canStartPurchase("gold"));
        await("RESTORE_COMPLETED");
        // Nothing is owned, so the restore completes with no RESTORE_SUCCEEDED; the product can be
        // bought again once it ends.
        assertTrue(filter("RESTORE_S").isEmpty());
        assertTrue(store.canStartPurchase("gold"));

        // Consuming an unowned product fails.
        store.consumePurchase("gold");
        await("PURCHASE_CONSUMPTION_FAILED");

        assertTrue(store.postCurrentInventory());
        await("POST_CURRENT_INVENTORY_SUCCEEDED");
        // The object posted with the inventory is a GoogleInventory with no owned skus.
        Object inventory = objects.get("NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED");
        assertTrue(((GoogleInventory) inventory).getAllOwnedSkus().isEmpty());
    }

    @Test
    public void bfgIabHelperQueuesRequestsUpToItsQueueSize() {
        // The last argument is the queue size: after setup one request runs and one more waits, so
        // the third is refused with IllegalStateException.
        IabHelper helper = new bfgIabHelper(RuntimeEnvironment.getApplication(), InAppBillingServiceStandIn.publicKeyBase64(), 1);
        List<String> done = new ArrayList<>();
        helper.startSetup(r -> done.add("setup " + r.isSuccess()));
        BfgTestSupport.idleUntil(() -> done.size() == 1);

        // The first query asks for details of gold, so hasDetails is true; the second asks for
        // none and answers false.
        helper.queryInventoryAsync(true, Arrays.asList("gold"), (r, inv) -> done.add("first " + inv.hasDetails("gold")));
        helper.queryInventoryAsync(false, null, (r, inv) -> done.add("second " + inv.hasDetails("gold")));
        try {
            helper.queryInventoryAsync(false, null, (r, inv) -> done.add("third"));
            fail("the queue holds one request");
        } catch (IllegalStateException expected) {
        }
        BfgTestSupport.idleUntil(() -> done.size() == 3);
        // The callbacks run in the order the requests were made.
        assertEquals(Arrays.asList("setup true", "first true", "second false"), done);
    }

    /**
     * Each entry is added once even when several prefixes match, and posted order is kept.
     */
    private List<String> filter(String... prefixes) {
        List<String> out = new ArrayList<>();
        for (String p : posted) {
            for (String prefix : prefixes) {
                if (p.startsWith(prefix)) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }
}
