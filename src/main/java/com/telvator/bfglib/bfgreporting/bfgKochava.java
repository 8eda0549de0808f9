/*
 * A repeated initialize keeps the existing instance; after destroy, the next initialize builds a
 * fresh one.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgKochava {

    private static bfgKochava z_sharedInstance = null;

    public static void initialize() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgKochava();
        }
    }

    public static void destroy() {
        z_sharedInstance = null;
    }
}
