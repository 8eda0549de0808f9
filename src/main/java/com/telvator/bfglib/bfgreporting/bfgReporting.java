/*
 * Collects per-session analytics values in memory and forwards session logs and survey answers
 * through a reporting queue. A single lazily built instance owns a Hashtable of values keyed by
 * field names. Callers pick a field by integer ID, and the ID is mapped to its name through a
 * Vector filled once at start-up. The public log methods overwrite, append to, deduplicate or
 * count the value under that name. Counters and flags for the GDN are kept in separate fields, and
 * the GDN response codes are gathered in their own vectors. Building the instance loads default
 * settings, registers the field names, resets the GDN state and then sends the session log once.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConcreteConnectionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Abstract base whose only shown concrete type is bfgReportingInternal, which sharedInstance
 * creates; all state lives in instance fields reached through that one shared object.
 */
public abstract class bfgReporting {

    private static final String TAG = "bfgReporting";

    // Session Review Event String Definitions
    public static final String BFGReportingEventRatePromptTapped = "ratePrompt_tapped";
    /**
     * Event names are plain string values that callers pass along as event identifiers; they are
     * not keys of sessionEventData.
     */
    public static final String BFGReportingEventRateButtonMainMenuTapped = "rate_btn_mainmenu_tapped";
    public static final String BFGReportingEventNotificationShown = "notification_shown";
    public static final String BFGReportingEventiSplashShown = "iSplash_email_shown";
    public static final String BFGReportingEventTellFriendButtonTapped = "tellfriend_btn_tapped";
    public static final String BFGReportingEventMoreGamesButtonTapped = "moregames_shown";
    public static final String BFGReportingEventAdBannerTapped = "adBanner_tapped";
    public static final String BFGReportingEventRatePromptShown = "ratePrompt_shown";
    public static final String BFGReportingEventIAPButtonTapped = "IAP_btn_tapped";
    public static final String BFGReportingEventSupportButtonTapped = "support_btn_tapped";
    public static final String BFGReportingEventPurchasedAttempted = "purchase_attempted";
    public static final String BFGReportingEventPurchaseSuccessful = "purchase_successful";

    // Session Tracker start types
    public static final String BFG_SESSION_STARTED_TYPE_LAUNCH = "launch";
    /**
     * Values describing how a session began, such as a fresh launch, a resume or arrival through a
     * notification or deep link.
     */
    public static final String BFG_SESSION_STARTED_TYPE_RESUME = "resume";
    public static final String BFG_SESSION_STARTED_TYPE_PUSH = "push_notification";
    public static final String BFG_SESSION_STARTED_TYPE_LOCAL = "local_notification";
    public static final String BFG_SESSION_STARTED_TYPE_LOGIN = "login";
    public static final String BFG_SESSION_STARTED_TYPE_LOGOUT = "logout";
    public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK = "deep_link";

    // Session Tracker end types
    public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";
    /**
     * Values naming what ended a session.
     */
    public static final String BFG_SESSION_END_EVENT_RATE = "rate";
    public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
    public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";

    // MaxLogData Count define
    public static final int SESSION_VECTOR_SIZE_MAX = 128;

    // Log Session Data Field ID's
    public static final int BFG_LOG_DATA_GUID = 0;
    public static final int BFG_LOG_DATA_IP_ADDRESS = 1;
    public static final int BFG_LOG_DATA_BFGSDK_VERSION = 2;
    public static final int BFG_LOG_DATA_OS_INFO = 3;
    public static final int BFG_LOG_DATA_OS_VERSION = 4;
    public static final int BFG_LOG_DATA_PROC_TYPE = 5;
    public static final int BFG_LOG_DATA_SCREEN_RES = 6;
    public static final int BFG_LOG_DATA_UDID = 7;
    public static final int BFG_LOG_DATA_BUNDLE_ID = 8;
    public static final int BFG_LOG_DATA_EVENT_TYPE_ID = 9;
    public static final int BFG_LOG_DATA_TIMESTAMP = 10;
    public static final int BFG_LOG_DATA_PLAYTIME = 11;
    public static final int BFG_LOG_DATA_LANGUAGE = 12;
    public static final int BFG_LOG_DATA_SESSION_ID = 13;
    public static final int BFG_LOG_DATA_SESSION_START_TIME = 14;
    public static final int BFG_LOG_DATA_SESSION_END_TIME = 15;
    public static final int BFG_LOG_DATA_SESSION_DURATION = 16;
    public static final int BFG_LOG_DATA_GDN_TYPE = 17;
    public static final int BFG_LOG_DATA_MORE_GAMES_SHOWN_COUNT = 18;
    public static final int BFG_LOG_DATA_SPECIAL_TAPPED_FROM = 19;
    public static final int BFG_LOG_DATA_SPECIAL_TAPPED_ID = 20;
    public static final int BFG_LOG_DATA_ICONS_TAPPED_FROM = 21;
    public static final int BFG_LOG_DATA_ICONS_TAPPED_ID = 22;
    public static final int BFG_LOG_DATA_RESUME_MAINMENU_TAPPED_COUNT = 23;
    public static final int BFG_LOG_DATA_RATE_PROMPT_TYPE = 24;
    public static final int BFG_LOG_DATA_RATE_MAINMENU_COUNT = 25;
    public static final int BFG_LOG_DATA_NOTIFICATION_SHOWN_ID = 26;
    public static final int BFG_LOG_DATA_NOTIFICATION_RESPONSE = 27;
    public static final int BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT = 28;
    public static final int BFG_LOG_DATA_MOREGAMES_EMAIL_SENT_COUNT = 29;
    public static final int BFG_LOG_DATA_ADS_SHOWN_IDS = 30;
    public static final int BFG_LOG_DATA_ADS_SHOWN_COUNT = 31;
    public static final int BFG_LOG_DATA_AD_TAPPED_ID = 32;
    public static final int BFG_LOG_DATA_SESSION_ENDED_TYPE = 33;
    public static final int BFG_LOG_DATA_ONLINE = 34;
    public static final int BFG_LOG_DATA_WIFI_CONNECTION = 35;
    public static final int BFG_LOG_DATA_GAME_CENTER_LOGIN_ID = 36;
    public static final int BFG_LOG_DATA_MAINMENU_SHOWN_COUNT = 37;
    public static final int BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT = 38;
    public static final int BFG_LOG_DATA_OPTIONS_SHOWN_COUNT = 39;
    public static final int BFG_LOG_DATA_PURCHASED_TYPE = 40;
    public static final int BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT = 41;
    public static final int BFG_LOG_DATA_PAYWALLS_SHOWN_IDS = 42;
    public static final int BFG_LOG_DATA_PAYWALL_SHOWN_COUNT = 43;
    public static final int BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID = 44;
    public static final int BFG_LOG_DATA_GAME_COMPLETED = 45;
    public static final int BFG_LOG_DATA_LEVELS_START_IDS = 46;
    public static final int BFG_LOG_DATA_LEVELS_START_COUNT = 47;
    public static final int BFG_LOG_DATA_LEVELS_FINISHED_IDS = 48;
    public static final int BFG_LOG_DATA_LEVELS_FINISHED_COUNT = 49;
    public static final int BFG_LOG_DATA_MINIGAMES_START_IDS = 50;
    public static final int BFG_LOG_DATA_MINIGAMES_START_COUNT = 51;
    public static final int BFG_LOG_DATA_MINIGAME_FINISHED_IDS = 52;
    public static final int BFG_LOG_DATA_MINIGAME_FINISHED_COUNT = 53;
    public static final int BFG_LOG_DATA_MINIGAME_SKIPPED_IDS = 54;
    public static final int BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT = 55;
    public static final int BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS = 56;
    public static final int BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT = 57;
    public static final int BFG_LOG_DATA_GDN_TAB_TAP_COUNT = 58;
    public static final int BFG_LOG_DATA_GDN_ICON_TAP_COUNT = 59;
    public static final int BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT = 60;
    public static final int BFG_LOG_DATA_GDN_STATIC_SHOWN = 61;
    public static final int BFG_LOG_DATA_GDN_DYNAMIC_SHOWN = 62;
    public static final int BFG_LOG_DATA_GDN_NOT_SHOWN = 63;
    public static final int BFG_LOG_DATA_GDN_NO_INTERNET = 64;
    public static final int BFG_LOG_DATA_API_LEVEL = 65;
    public static final int BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE = 66;
    public static final int BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE = 67;
    public static final int BFG_LOG_DATA_SESSION_TIME_DELTA = 68;
    public static final int BFG_LOG_DATA_SESSION_START_TYPE = 69;
    public static final int BFG_LOG_DATA_PAYWALL_CLOSED_IDS = 70;
    public static final int BFG_LOG_DATA_PAYWALL_CLOSED_COUNT = 71;
    public static final int BFG_LOG_DATA_MAINMENU_PAYWALL_CLOSED_COUNT = 72;
    /**
     * Each ID is used as an index into sessionEventStrings, so it must match the position at which
     * initLogSession inserts its name; RAVE_ID is the highest registered index, so a new field
     * takes the next number and must be registered in the same ascending order.
     */
    public static final int BFG_LOG_DATA_RAVE_ID = 73;


    // String value for separating list
    private static final String kListDelimiter = ",";

    /**
     * Holds the single instance; it stays null until the first sharedInstance call and again after
     * destroy.
     */
    private static bfgReporting z_sharedInstance = null;

    // mRequestQueue holds and fires reporting events
    protected bfgReportingQueue mRequestQueue;
    // mRegisteredRaveReporter supplies the Rave id
    protected bfgRaveReporting mRegisteredRaveReporter = null;
    // sessionEventData holds each events data
    Hashtable<String, Object> sessionEventData;
    // sessionEventStrings maps log data IDs to their key names
    Vector<String> sessionEventStrings;
    // Rave event listener
    protected List<bfgRaveObserver> raveObserverList = new ArrayList<bfgRaveObserver>();

    /**
     * The GDN fields below are kept apart from sessionEventData and are set only by the GDN
     * methods at the end of this class; resetGDNCounters puts every one of them back to its start
     * value.
     */
    protected boolean _gdnStaticShown;
    protected boolean _gdnDynamicShown;
    protected boolean _gdnNotShown;
    /**
     * The in-progress flags are set when a GDN request starts and cleared when its response code
     * is recorded.
     */
    protected boolean _staticGDNInProgress;
    protected boolean _dynamicGDNInProgress;
    protected boolean _gdnNoInternet;
    protected int _gdnTabTapCount;
    protected int _gdnIconTapCount;
    protected int _gdnFeatureTapCount;
    /**
     * Response codes are stored as decimal strings in arrival order, with one entry for each
     * recorded response.
     */
    protected Vector<String> _gdnStaticResponseCode;
    protected Vector<String> _gdnDynamicResponseCode;

    /**
     * Callback that receives the Rave id each time getRaveId obtains a non-null id.
     */
    public interface bfgRaveObserver{
        void raveIdAvailable(String id);
    }

    /**
     * Supplies the Rave id on demand; the implementation may return null when no id is known.
     */
    public interface bfgRaveReporting {
        String raveId();
    }

    /**
     * Requires an existing instance, because z_sharedInstance is dereferenced without a check;
     * afterwards the next sharedInstance call builds a fresh instance and sends a new session log.
     */
    public static void destroy() {
        z_sharedInstance.sessionEventStrings = null;
        z_sharedInstance.sessionEventData = null;
        z_sharedInstance.mRequestQueue = null;
        z_sharedInstance = null;
    }

    /**
     * Order matters here: the queue and the map must exist before any logging, and the GDN vectors
     * must exist before a response code is recorded.
     */
    private void initLogSession() {
        mRequestQueue = new bfgReportingQueue(new bfgURLConcreteConnectionProvider());
        sessionEventData = new Hashtable<String, Object>();

        sessionEventStrings = new Vector<String>();
        // Pads the vector with 128 null slots; each later insertElementAt shifts those nulls to
        // the right instead of overwriting them, so the vector ends with 202 elements.
        sessionEventStrings.setSize(SESSION_VECTOR_SIZE_MAX);

        // Creates the response-code vectors, which the setGDN*ResponseCode methods add to without
        // a null check.
        resetGDNCounters();
        // Names are inserted at ascending indices, so each lands exactly at its ID, for example
        // "GUID" at 0 and then "ipAddress" at 1; inserting out of order would shift earlier names
        // off their IDs.
        sessionEventStrings.insertElementAt("GUID", BFG_LOG_DATA_GUID);
        sessionEventStrings.insertElementAt("ipAddress", BFG_LOG_DATA_IP_ADDRESS);
        sessionEventStrings.insertElementAt("BFGSDKVersion", BFG_LOG_DATA_BFGSDK_VERSION);
        sessionEventStrings.insertElementAt("osInfo", BFG_LOG_DATA_OS_INFO);
        sessionEventStrings.insertElementAt("osVersion", BFG_LOG_DATA_OS_VERSION);
        sessionEventStrings.insertElementAt("processorType", BFG_LOG_DATA_PROC_TYPE);
        sessionEventStrings.insertElementAt("screenResolution", BFG_LOG_DATA_SCREEN_RES);
        sessionEventStrings.insertElementAt("BFGUDID", BFG_LOG_DATA_UDID);
        sessionEventStrings.insertElementAt("bundleID", BFG_LOG_DATA_BUNDLE_ID);
        sessionEventStrings.insertElementAt("eventTypeID", BFG_LOG_DATA_EVENT_TYPE_ID);
        sessionEventStrings.insertElementAt("timestamp", BFG_LOG_DATA_TIMESTAMP);
        sessionEventStrings.insertElementAt("playtime", BFG_LOG_DATA_PLAYTIME);
        sessionEventStrings.insertElementAt("language", BFG_LOG_DATA_LANGUAGE);
        sessionEventStrings.insertElementAt("sessionID", BFG_LOG_DATA_SESSION_ID);
        sessionEventStrings.insertElementAt("sessionStartTime", BFG_LOG_DATA_SESSION_START_TIME);
        sessionEventStrings.insertElementAt("sessionEndTime", BFG_LOG_DATA_SESSION_END_TIME);
        sessionEventStrings.insertElementAt("sessionDuration", BFG_LOG_DATA_SESSION_DURATION);
        sessionEventStrings.insertElementAt("GDNType", BFG_LOG_DATA_GDN_TYPE);
        sessionEventStrings.insertElementAt("moreGamesShownCount", BFG_LOG_DATA_MORE_GAMES_SHOWN_COUNT);
        sessionEventStrings.insertElementAt("specialTappedFrom", BFG_LOG_DATA_SPECIAL_TAPPED_FROM);
        sessionEventStrings.insertElementAt("specialTappedID", BFG_LOG_DATA_SPECIAL_TAPPED_ID);
        sessionEventStrings.insertElementAt("iconsTappedFrom", BFG_LOG_DATA_ICONS_TAPPED_FROM);
        sessionEventStrings.insertElementAt("iconsTappedID", BFG_LOG_DATA_ICONS_TAPPED_ID);
        sessionEventStrings.insertElementAt("resumeMainmenuTappedCount", BFG_LOG_DATA_RESUME_MAINMENU_TAPPED_COUNT);
        sessionEventStrings.insertElementAt("ratePromptType", BFG_LOG_DATA_RATE_PROMPT_TYPE);
        sessionEventStrings.insertElementAt("rateMainmenuCount", BFG_LOG_DATA_RATE_MAINMENU_COUNT);
        sessionEventStrings.insertElementAt("notificationShownID", BFG_LOG_DATA_NOTIFICATION_SHOWN_ID);
        sessionEventStrings.insertElementAt("notificationResponse", BFG_LOG_DATA_NOTIFICATION_RESPONSE);
        sessionEventStrings.insertElementAt("iSplashEmailSentCount", BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT);
        sessionEventStrings.insertElementAt("moregamesEmailSentCount", BFG_LOG_DATA_MOREGAMES_EMAIL_SENT_COUNT);
        sessionEventStrings.insertElementAt("adsShownIDs", BFG_LOG_DATA_ADS_SHOWN_IDS);
        sessionEventStrings.insertElementAt("adsShownCount", BFG_LOG_DATA_ADS_SHOWN_COUNT);
        sessionEventStrings.insertElementAt("adTappedID", BFG_LOG_DATA_AD_TAPPED_ID);
        sessionEventStrings.insertElementAt("sessionEndedType", BFG_LOG_DATA_SESSION_ENDED_TYPE);
        sessionEventStrings.insertElementAt("online", BFG_LOG_DATA_ONLINE);
        sessionEventStrings.insertElementAt("wifiConnection", BFG_LOG_DATA_WIFI_CONNECTION);
        sessionEventStrings.insertElementAt("gameCenterLoginID", BFG_LOG_DATA_GAME_CENTER_LOGIN_ID);
        sessionEventStrings.insertElementAt("mainmenuShownCount", BFG_LOG_DATA_MAINMENU_SHOWN_COUNT);
        sessionEventStrings.insertElementAt("rateMainmenuCancelCount", BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT);
        sessionEventStrings.insertElementAt("optionsShownCount", BFG_LOG_DATA_OPTIONS_SHOWN_COUNT);
        sessionEventStrings.insertElementAt("purchasedType", BFG_LOG_DATA_PURCHASED_TYPE);
        sessionEventStrings.insertElementAt("purchasedMainShownCount", BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT);
        sessionEventStrings.insertElementAt("paywallsShownIDs", BFG_LOG_DATA_PAYWALLS_SHOWN_IDS);
        sessionEventStrings.insertElementAt("paywallShownCount", BFG_LOG_DATA_PAYWALL_SHOWN_COUNT);
        sessionEventStrings.insertElementAt("lastPaywallShownID", BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID);
        sessionEventStrings.insertElementAt("gameCompleted", BFG_LOG_DATA_GAME_COMPLETED);
        sessionEventStrings.insertElementAt("levelsStartIDs", BFG_LOG_DATA_LEVELS_START_IDS);
        sessionEventStrings.insertElementAt("levelsStartCount", BFG_LOG_DATA_LEVELS_START_COUNT);
        sessionEventStrings.insertElementAt("levelsFinishedIDs", BFG_LOG_DATA_LEVELS_FINISHED_IDS);
        sessionEventStrings.insertElementAt("levelsFinishedCount", BFG_LOG_DATA_LEVELS_FINISHED_COUNT);
        sessionEventStrings.insertElementAt("minigamesStartIDs", BFG_LOG_DATA_MINIGAMES_START_IDS);
        sessionEventStrings.insertElementAt("minigamesStartCount", BFG_LOG_DATA_MINIGAMES_START_COUNT);
        sessionEventStrings.insertElementAt("minigameFinishedIDs", BFG_LOG_DATA_MINIGAME_FINISHED_IDS);
        sessionEventStrings.insertElementAt("minigameFinishedCount", BFG_LOG_DATA_MINIGAME_FINISHED_COUNT);
        sessionEventStrings.insertElementAt("minigameSkippedIDs", BFG_LOG_DATA_MINIGAME_SKIPPED_IDS);
        sessionEventStrings.insertElementAt("minigameSkippedCount", BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT);
        sessionEventStrings.insertElementAt("achievementEarnedIDs", BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS);
        sessionEventStrings.insertElementAt("achievementEarnedCount", BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT);

        sessionEventStrings.insertElementAt("gdnTabTapCount", BFG_LOG_DATA_GDN_TAB_TAP_COUNT);
        sessionEventStrings.insertElementAt("gdnIconTapCount", BFG_LOG_DATA_GDN_ICON_TAP_COUNT);
        sessionEventStrings.insertElementAt("gdnFeatureTapCount", BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT);

        sessionEventStrings.insertElementAt("gdnStaticShown", BFG_LOG_DATA_GDN_STATIC_SHOWN);
        sessionEventStrings.insertElementAt("gdnDynamicShown", BFG_LOG_DATA_GDN_DYNAMIC_SHOWN);
        sessionEventStrings.insertElementAt("gdnNotShown", BFG_LOG_DATA_GDN_NOT_SHOWN);

        sessionEventStrings.insertElementAt("gdnNoInternet", BFG_LOG_DATA_GDN_NO_INTERNET);

        sessionEventStrings.insertElementAt("apiLevel", BFG_LOG_DATA_API_LEVEL);
        sessionEventStrings.insertElementAt("gdnStaticResponseCode", BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE);
        sessionEventStrings.insertElementAt("gdnDynamicResponseCode", BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE);

        sessionEventStrings.insertElementAt("sessionTimeDelta", BFG_LOG_DATA_SESSION_TIME_DELTA);
        sessionEventStrings.insertElementAt("sessionStartedType", BFG_LOG_DATA_SESSION_START_TYPE);

        sessionEventStrings.insertElementAt("paywallsClosedIDs", BFG_LOG_DATA_PAYWALL_CLOSED_IDS);
        sessionEventStrings.insertElementAt("paywallClosedCount", BFG_LOG_DATA_PAYWALL_CLOSED_COUNT);
        sessionEventStrings.insertElementAt("mainmenuPaywallClosedCount", BFG_LOG_DATA_MAINMENU_PAYWALL_CLOSED_COUNT);

        sessionEventStrings.insertElementAt("RaveID", BFG_LOG_DATA_RAVE_ID);

        // Safe from recursion because sharedInstance assigns z_sharedInstance before it calls
        // initLogSession, so this call returns the instance being built.
        sharedInstance().sendLogSessionData();
    }

    /**
     * Builds the shared instance at a chosen moment; this triggers settings loading and the first
     * session log send.
     */
    public static void initialize() {
        sharedInstance();
    }

    /**
     * Lazily creates the instance on first use; no synchronization is present, so the first call
     * is expected to come from a single thread.
     */
    public static bfgReporting sharedInstance() {
        if (z_sharedInstance == null) {

            z_sharedInstance = new bfgReportingInternal();

            // Default settings are loaded before initLogSession runs, so the session set-up sees
            // them.
            bfgSettings.loadDefaultFile("bfg_default_settings");
            z_sharedInstance.initLogSession();
        }
        return z_sharedInstance;
    }

    public void setRaveReporter(bfgRaveReporting aRaveReporter) {
        mRegisteredRaveReporter = aRaveReporter;
    }

    // grab the rave id which will be valid if specified
    public String getRaveId() {
        // Asks the registered reporter on every call; with no reporter set the result is null and
        // no observer is notified.
        String raveID = null;
        if (mRegisteredRaveReporter != null) {
            raveID = mRegisteredRaveReporter.raveId();
        }
        // Observers are notified on every call that yields a non-null id, not only the first, so
        // one observer can receive the same id many times.
        if (raveID != null) {
            for (bfgRaveObserver o : raveObserverList) {
                o.raveIdAvailable(raveID);
            }
        }
        return raveID;
    }

    /**
     * Observers are kept in registration order, duplicates included, and are never removed.
     */
    public void addRaveObserver(bfgRaveObserver aObserver) {
        raveObserverList.add(aObserver);
    }

    public void sendSurveyData(boolean played, boolean recommend, boolean reviewed, String comments) {
        // Booleans are sent as "1" or "0", so played=true, recommend=false and reviewed=true
        // become "1", "0" and "1"; the comment text is passed through unchanged.
        mRequestQueue.sendSurveyData( played ? "1" : "0", recommend ? "1" : "0", reviewed ? "1" : "0", comments );
    }

    /**
     * Hands the send to the queue; this class keeps no record of whether or when it succeeds.
     */
    protected void sendLogSessionData() {
        mRequestQueue.sendLogSessionData();
    }

    /**
     * Replaces any earlier value for the field; dataID must be a registered ID, because an
     * unregistered slot holds a null name and Hashtable rejects null keys and values with
     * NullPointerException.
     */
    public void logData(int dataID, String dataValue) {
        sessionEventData.put(sessionEventStrings.elementAt(dataID), dataValue);
    }

    /**
     * Builds a list joined by comma and space: logging "4" and then "7" leaves "4, 7"; the first
     * value is stored as given.
     */
    public void logDataAppend( int dataID, String dataValue ) {
        // The cast assumes the field holds a String, so a field filled by logDataArray would fail
        // here with ClassCastException.
        String previousValue = (String)sessionEventData.get(sessionEventStrings.elementAt(dataID));
        if( previousValue != null ) {
            String newValue = previousValue + kListDelimiter + " " + dataValue;
            logData( dataID, newValue);
        } else {
            logData( dataID, dataValue );
        }
    }

    // This method is not thread-safe.
    public void logDataAppendUnique( int dataID, String dataValue ) {
        // Checks membership before appending, so a repeated ID is stored once: with "3, 5" stored,
        // logging "5" leaves it unchanged and logging "6" gives "3, 5, 6".
        String previousValue = (String)sessionEventData.get(sessionEventStrings.elementAt(dataID));
        if( previousValue != null ) {
            // The split drops the spaces around each comma, and the incoming value is trimmed
            // before the comparison, so " 5 " counts as a match for 5; the value appended, though,
            // is the untrimmed original.
            String[] arr = previousValue.split("\\s*,\\s*");
            List<String> list = Arrays.asList(arr);
            if( ! list.contains( dataValue.trim()) ) {
                logDataAppend( dataID, dataValue );
            }
        } else {
            logDataAppend( dataID, dataValue );
        }
    }

    @SuppressWarnings("unused")
    public void logDataArray(int dataID, Vector<String> dataArray) {
        // Stores the Vector itself rather than a string, so getEventData, logDataAppend and
        // logDataAppendUnique cannot read this field afterwards.
        sessionEventData.put(sessionEventStrings.elementAt(dataID), dataArray);
    }

    /**
     * Counts a field stored as a decimal string: a missing field becomes "1", and a stored "4"
     * becomes "5".
     */
    public void logDataIncrement(int dataID) {
        int count = 0;
        Object data = sessionEventData.get(sessionEventStrings.elementAt(dataID));
        if (data != null) {
            // Parses the stored text, so a field holding a non-numeric value such as a list throws
            // NumberFormatException.
            count = Integer.valueOf(data.toString());
        }
        count++;

        // Writes through sharedInstance() rather than this object, so the result always lands in
        // the shared instance's map.
        sharedInstance().logData(dataID, String.format("%d", count));
    }

    /**
     * Returns an empty string for a field never logged, which lets callers concatenate without a
     * null check; the cast fails for fields stored by logDataArray.
     */
    public String getEventData(int dataID) {
        String data = (String) sessionEventData.get(sessionEventStrings.elementAt(dataID));
        if(data == null) data = "";
        return data;
    }

    /**
     * The GDN tap counters grow by one per call and return to zero only in resetGDNCounters.
     */
    public void incrementGDNTabTapCount() { _gdnTabTapCount++; }

    public void incrementGDNIconTapCount() { _gdnIconTapCount++; }

    public void incrementGDNFeatureTapCount() { _gdnFeatureTapCount++; }

    /**
     * These GDN flags are set once per call and never cleared except by resetGDNCounters.
     */
    public void recordGDNStaticShown() { _gdnStaticShown = true; }

    public void recordGDNDynamicShown() { _gdnDynamicShown = true; }

    public void recordGDNNotShown() { _gdnNotShown = true; }

    /**
     * Marks a static GDN request as pending until setGDNStaticResponseCode records its result.
     */
    public void setStaticInProgress() {
        _staticGDNInProgress = true;
    }

    /**
     * Marks a dynamic GDN request as pending until setGDNDynamicResponseCode records its result.
     */
    public void setDynamicInProgress() {
        _dynamicGDNInProgress = true;
    }

    public void recordGDNNoInternet() { _gdnNoInternet = true; }

    /**
     * Records the outcome of a static request and ends its pending state; for example, a code of
     * 200 appends "200" to the static list.
     */
    public void setGDNStaticResponseCode(int responseCode) {
        _staticGDNInProgress = false;
        _gdnStaticResponseCode.add(Integer.toString(responseCode));
    }

    /**
     * Same as the static case, for the dynamic request; every response code is kept, repeats
     * included.
     */
    public void setGDNDynamicResponseCode(int responseCode) {
        _dynamicGDNInProgress = false;
        _gdnDynamicResponseCode.add(Integer.toString(responseCode));
    }

    /**
     * Replaces both response vectors with new empty ones rather than clearing them, so a reference
     * taken earlier still holds the old codes.
     */
    public void resetGDNCounters() {
        _gdnTabTapCount = 0;
        _gdnIconTapCount = 0;
        _gdnFeatureTapCount = 0;
        _gdnStaticResponseCode = new Vector<String>();
        _gdnDynamicResponseCode = new Vector<String>();
        _gdnNoInternet = false;
        _gdnStaticShown = false;
        _gdnDynamicShown = false;
        _gdnNotShown = false;
        _dynamicGDNInProgress = false;
        _staticGDNInProgress = false;
    }
}
