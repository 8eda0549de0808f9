// Stand-in for Fabric, the kit loader of the crash-reporting SDK (io.fabric.sdk.android); not the
// real SDK. Only what bfgManagerInternal.setup calls: with() starts the given kit once per process.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static boolean z_started = false;

    public static synchronized void with(Context context, Crashlytics kit) {
        if (!z_started) {
            z_started = true;
            kit.start(context.getApplicationContext());
        }
    }
}
