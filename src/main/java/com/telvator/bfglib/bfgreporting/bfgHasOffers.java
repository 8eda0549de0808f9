/*
 * initialize creates the one shared instance only when none exists; destroy drops it so initialize
 * can recreate it.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgHasOffers {

    private static bfgHasOffers z_sharedInstance = null;

    public static void initialize() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgHasOffers();
        }
    }

    public static void destroy() {
        z_sharedInstance = null;
    }
}
