/*
 * Defines placement names, payload key names and notification names as string constants, and
 * lazily creates the single shared placements object. On its first request, sharedInstance creates
 * a bfgPlacementsInternal and registers it for the startup-settings-updated and
 * verification-succeeded notifications. getPHSetting reads optional values from the "playhaven"
 * settings table and falls back to a caller-supplied default. The abstract methods are the
 * operations the shared instance implements.
 */
package com.telvator.bfglib;

import android.app.Activity;

import java.util.Hashtable;

public abstract class bfgPlacements {
    public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY = "purchaseItem";
    public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY = "purchaseQuantity";
    public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY = "purchaseProductID";
    public static final String BFG_PLACEMENT_CONTENT_NAME_KEY = "contentName";
    public static final String BFG_PLACEMENT_REWARD_NAME_KEY = "rewardName";
    public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY = "rewardQuantity";
    public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY = "rewardReceipts";

    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED = "mainmenu_paywall_opened";
    public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED = "mainmenu_paywall_closed";

    public static final String BFG_PLACEMENT_END_PAYWALL_OPENED = "end_paywall_opened";
    public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED = "end_paywall_closed";

    public static final String BFG_PLACEMENT_LEVEL_STARTED = "level_started";
    public static final String BFG_PLACEMENT_LEVEL_FINISHED = "level_finished";
    public static final String BFG_PLACEMENT_GAME_COMPLETED = "game_completed";
    public static final String BFG_PLACEMENT_GAME_LAUNCHED = "game_launched";
    public static final String BFG_PLACEMENT_GAME_RESUMED = "game_resumed";

    public static final String BFG_PLACEMENT_MOREGAMES_OPENED = "moregames_opened";
    public static final String BFG_PLACEMENT_MOREGAMES_CLOSED = "moregames_closed";

    public static final String BFG_PLACEMENT_MAINMENU_SHOWN = "mainmenu_shown";

    public static final String BFG_PLACEMENT_OPTIONS_SHOWN = "options_shown";

    public static final String BFG_PLACEMENT_MINIGAME_STARTED = "minigame_started";
    public static final String BFG_PLACEMENT_MINIGAME_FINISHED = "minigame_finished";
    public static final String BFG_PLACEMENT_MINIGAME_SKIPPED = "minigame_skipped";

    public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED = "achievement_earned";

    public static final String BFG_PLACEMENT_GAME_HINT = "game_hint";

    public static final String BFG_PLACEMENT_RATE_GAME = "rate_game";

    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED = "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE = "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
    public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD = "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";

    /**
     * Created on the first sharedInstance call and then reused. This class has no code that resets
     * it.
     */
    protected static bfgPlacements z_sharedInstance = null;

    /**
     * Example: getPHSetting("x", true) returns true when the "playhaven" table is missing or has
     * no "x" entry. Otherwise it returns the stored value, whatever its type.
     */
    protected static Object getPHSetting(String settingName, Object defaultSetting) {
        Object rv = defaultSetting;
        Hashtable<String,Object> playhavenSettings = (Hashtable<String,Object>)bfgSettings.get("playhaven");
        // Hashtable does not hold null values, so a null result from get means the key is absent.
        if (playhavenSettings != null && playhavenSettings.get(settingName) != null) {
            rv = playhavenSettings.get(settingName);
        }
        return rv;
    }

    public static bfgPlacements sharedInstance() {
        // Creation and observer registration happen together only on the first call, so each
        // handler is registered once.
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgPlacementsInternal();
            NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
            // Handlers are named by strings, so methods with these names must exist on the
            // instance for notifications to reach it.
            defaultCenter.addObserver(z_sharedInstance, "notification_startup_settings_updated", bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
            defaultCenter.addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
        }
        return z_sharedInstance;
    }

    /**
     * Implemented by the shared instance. Callers reach them through sharedInstance(), which also
     * creates the instance if needed.
     */
    public abstract boolean isEnabled();
    public abstract void logPlacement(String placementId);
    public abstract void onPause();
    public abstract void onResume(Activity parentVC);
    public abstract void trackPurchaseDebug(String placementName);
}
