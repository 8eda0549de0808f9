/*
 * Builds the session's event table for the inherited reporting: beginLogSession swaps in a new
 * table and records library, device and connection details. endLogSession adds the GDN counters,
 * sends the table, then swaps in another empty table and resets the counters.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Build;
import android.text.TextUtils;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgReportingInternal extends bfgReporting {

    // Starts the session's data afresh with what the library knows of the device and the session
    // (the BFGUDID and the bundle id go with every request, see bfgUtils.standardizeGetURL)
    public void beginLogSession() {
        sessionEventData = new Hashtable<String, Object>();
        resetGDNCounters();

        // Read once so the online and Wi-Fi flags below come from the same status.
        int reachability = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();

        // Eight lowercase hex digits with leading zeros, e.g. 0x10203 gives 00010203.
        logData(BFG_LOG_DATA_BFGSDK_VERSION, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        logData(BFG_LOG_DATA_OS_INFO, "Android");
        logData(BFG_LOG_DATA_OS_VERSION, Build.VERSION.RELEASE);
        logData(BFG_LOG_DATA_API_LEVEL, Integer.toString(Build.VERSION.SDK_INT));
        // The first listed ABI is the device's preferred one; an empty list logs an empty string.
        logData(BFG_LOG_DATA_PROC_TYPE, Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        logData(BFG_LOG_DATA_SCREEN_RES, bfgUtils.getResolution());
        logData(BFG_LOG_DATA_LANGUAGE, bfgUtils.userPreferredLanguage());
        logData(BFG_LOG_DATA_SESSION_ID, bfgSettings.getString(bfgSettings.BFG_SETTING_SESSION_ID, ""));
        logData(BFG_LOG_DATA_SESSION_TIME_DELTA, bfgSettings.getString(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, "0"));
        // Any reachable status counts as online, and only Wi-Fi sets the second flag, so another
        // reachable status gives 1 and 0.
        logData(BFG_LOG_DATA_ONLINE, reachability != bfgReachability.bfgNetworkNotReachable ? "1" : "0");
        logData(BFG_LOG_DATA_WIFI_CONNECTION, reachability == bfgReachability.bfgNetworkReachableViaWiFi ? "1" : "0");
        String raveId = getRaveId();
        // A null id leaves the key out of the table.
        if (raveId != null) {
            logData(BFG_LOG_DATA_RAVE_ID, raveId);
        }
    }

    // Logs the GDN counters, sends the session's data and resets it for the next session
    public void endLogSession() {
        logData(BFG_LOG_DATA_GDN_TAB_TAP_COUNT, Integer.toString(_gdnTabTapCount));
        logData(BFG_LOG_DATA_GDN_ICON_TAP_COUNT, Integer.toString(_gdnIconTapCount));
        logData(BFG_LOG_DATA_GDN_FEATURE_TAP_COUNT, Integer.toString(_gdnFeatureTapCount));
        logData(BFG_LOG_DATA_GDN_STATIC_SHOWN, _gdnStaticShown ? "1" : "0");
        logData(BFG_LOG_DATA_GDN_DYNAMIC_SHOWN, _gdnDynamicShown ? "1" : "0");
        logData(BFG_LOG_DATA_GDN_NOT_SHOWN, _gdnNotShown ? "1" : "0");
        logData(BFG_LOG_DATA_GDN_NO_INTERNET, _gdnNoInternet ? "1" : "0");
        // Codes are joined with ", ", e.g. 200 and 404 give "200, 404".
        logData(BFG_LOG_DATA_GDN_STATIC_RESPONSE_CODE, TextUtils.join(", ", _gdnStaticResponseCode));
        logData(BFG_LOG_DATA_GDN_DYNAMIC_RESPONSE_CODE, TextUtils.join(", ", _gdnDynamicResponseCode));

        // The counters are logged first so they go out with this session.
        sendLogSessionData();

        // A fresh table and reset counters keep this session's values out of the next one.
        sessionEventData = new Hashtable<String, Object>();
        resetGDNCounters();
    }
}
