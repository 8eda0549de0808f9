package com.telvator.bfglib;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PublisherServices;

/**
 * Robolectric keeps Java statics for the whole run: reset() puts the statics of the library and its
 * stand-ins back to the values they had before the first test, and the idle helpers run the main
 * looper while background work finishes.
 */
public final class BfgTestSupport {

    private static final String[] PACKAGES = {"com/telvator", "com/amazon", "com/peltabex", "com/crashlytics",
            "io/fabric", "com/android/vending"};
    private static Map<Field, Object> initialStatics;

    private BfgTestSupport() {
    }

    public static void reset() {
        finishAsyncTasks();
        try {
            bfgManager.destroy();
        } catch (RuntimeException e) {
            // a half set-up manager may fail to clean up; its statics are put back below
        }
        bfgManager.setBaseContext(null);
        try {
            if (initialStatics == null) {
                initialStatics = snapshot();
            }
            for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The library's AsyncTasks (Kontagent's events, the store key) finish, with their results on the main
    // looper, while the game still exists: the library does not stop them on destroy.
    private static void finishAsyncTasks() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // a result that arrives after its game was destroyed (an event the heartbeat sent late)
                // finds no manager; it belongs to the game that ended, not to the next test
            }
        }
    }

    public static PublisherServices.Request idleFor(PublisherServices services, String pathPrefix) {
        PublisherServices.Request[] found = new PublisherServices.Request[1];
        idleUntil(() -> {
            List<PublisherServices.Request> received = services.received();
            for (PublisherServices.Request r : received) {
                if (r.path.startsWith(pathPrefix)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The live threads of this name. */
    public static List<Thread> threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals(name))
                .collect(java.util.stream.Collectors.toList());
    }

    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Map<Field, Object> snapshot() throws Exception {
        ClassLoader loader = BfgTestSupport.class.getClassLoader();
        URL self = loader.getResource("com/telvator/bfglib/bfgManager.class");
        File root = new File(self.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
        Map<Field, Object> statics = new HashMap<>();
        for (String pkg : PACKAGES) {
            collect(new File(root, pkg), root, loader, statics);
        }
        return statics;
    }

    private static void collect(File dir, File root, ClassLoader loader, Map<Field, Object> statics) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, root, loader, statics);
            } else if (f.getName().endsWith(".class")) {
                String path = root.toURI().relativize(f.toURI()).getPath();
                Class<?> cls;
                try {
                    cls = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), true, loader);
                } catch (LinkageError e) {
                    continue;
                }
                for (Field field : cls.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        statics.put(field, field.get(null));
                    }
                }
            }
        }
    }
}
