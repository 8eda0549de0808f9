/*
 * Holds one shared instance, made by the first initialize and kept across later calls until
 * destroy clears it.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgHistoryReporting {

    private static bfgHistoryReporting z_sharedInstance = null;

    public static void initialize() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgHistoryReporting();
        }
    }

    public static void destroy() {
        z_sharedInstance = null;
    }
}
