// Stand-in for Crashlytics, the crash-reporting kit (com.crashlytics.android); not the real SDK.
// Only what bfgManagerInternal.setup calls: a kit that, once Fabric starts it, writes the stack
// trace of an uncaught exception to files/crashlytics/ of the app, then hands the exception on.
package com.crashlytics.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Crashlytics {

    public void start(Context context) {
        final File dir = new File(context.getFilesDir(), "crashlytics");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try {
                    dir.mkdirs();
                    PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")));
                    e.printStackTrace(out);
                    out.close();
                } catch (Exception ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                } else {
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    e.printStackTrace();
                }
            }
        });
    }
}
