/*
 * Runs bfgDownloadService against a local HTTP server on the loopback address and checks, through
 * the library's download database, how each download ends: complete, failed on a 404, stopped on
 * request and then resumed with a Range header, or refused off Wi-Fi. serve records the Range
 * header of every request and answers from one fixed array, so a test can compare the written file
 * byte for byte and see which offset was asked for. download() and awaitEnd() poll the database
 * from the test thread, while BfgTestSupport.idleUntil also runs the main looper.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.example.ExampleGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.PublisherServices;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 300 * 1024 = 307200 bytes, enough that /slow can pause after its first 1000 and leave a
     * strict prefix on disk.
     */
    static final byte[] CONTENT = new byte[300 * 1024];

    static {
        // A pattern that depends on the position, so a misplaced or doubled chunk changes the
        // bytes; e.g. i = 8 gives 8 * 31 + 8 / 7 = 249, stored as the byte -7.
        for (int i = 0; i < CONTENT.length; i++) CONTENT[i] = (byte) (i * 31 + i / 7);
    }

    HttpServer http;
    PublisherServices services;
    /**
     * Range headers in arrival order; it is filled on the server's threads, hence the lock in
     * serve.
     */
    final List<String> ranges = new ArrayList<>();
    /**
     * Set to null to let /slow serve straight through, as the resume step does.
     */
    volatile CountDownLatch hold; // when set, /slow sends 1000 bytes and waits for it
    android.app.Application app;
    bfgManagerInternal manager;
    /**
     * Registered as an observer only by the first test; its url field picks which row changed()
     * reads.
     */
    final StatusReader reader = new StatusReader();
    bfgDownloadDb db;
    File file;

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port; url() reads the one that was bound.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
        services = PublisherServices.start();
        // The activity is created, pointSettingsAtMe runs, and only then is the activity started
        // and resumed.
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        game.start().resume();
        manager = (bfgManagerInternal) bfgManager.sharedInstance();
        // A second handle on the library's database, opened by the test so awaitEnd can poll it
        // from the test thread.
        db = new bfgDownloadDb(app);
        db.open();
        file = new File(app.getFilesDir(), "game.pak");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test starts on a connected Wi-Fi network; downloadsStartOnWifiOnly swaps in a
        // mobile one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // The test's own handle is closed before reset tears the game down.
        db.close();
        BfgTestSupport.reset();
        http.stop(0);
        services.stop();
    }

    /**
     * /missing gets a 404, /whole ignores Range, /slow pauses after 1000 bytes while hold is set,
     * and any other path serves CONTENT from the requested offset.
     */
    void serve(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        synchronized (ranges) {
            // String.valueOf turns a missing header into "null", which the first test expects at
            // ranges.get(0).
            ranges.add(String.valueOf(range));
        }
        if (ex.getRequestURI().getPath().equals("/missing")) {
            ex.sendResponseHeaders(404, 9);
            ex.getResponseBody().write("not found".getBytes());
            ex.close();
            return;
        }
        boolean whole = range == null || ex.getRequestURI().getPath().equals("/whole"); // /whole ignores ranges
        // Keeps only the digits of the header, so only the open-ended form works: "bytes=1234-"
        // gives from = 1234.
        int from = whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // The length is what remains after the offset: a resume from 1234 announces 307200 - 1234
        // = 305966 bytes, with status 206, or 200 when the whole file is sent.
        ex.sendResponseHeaders(whole ? 200 : 206, CONTENT.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            CountDownLatch latch = ex.getRequestURI().getPath().equals("/slow") ? hold : null;
            if (latch != null) {
                // Exactly 1000 bytes go out first, which the stop test waits for as file.length()
                // == 1000.
                out.write(CONTENT, from, 1000);
                out.flush();
                try {
                    // Waits at most 10 s for the test to release the latch; on interrupt the
                    // response ends short.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                from += 1000;
            }
            out.write(CONTENT, from, CONTENT.length - from);
        } catch (java.io.IOException e) {
            // the client stopped reading
        }
    }

    /** The game's observer: when told, it reads the download's status from the library's database. */
    public static class StatusReader {
        final List<Integer> read = new ArrayList<>();
        volatile String url;

        /**
         * Called by name through the notification center; it reads the status at the moment of the
         * notification, so the list holds the statuses the game could see.
         */
        public void changed(NSNotification n) {
            read.add(((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb().getDownloadStatus(url));
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Starts the service the way beginDownload asks for it and waits for the status it ends with. */
    int download(String url, boolean resume) {
        // Under Robolectric a started service is only recorded, so the service is built from that
        // intent and given onCreate and onStartCommand here.
        assertTrue(manager.beginDownload(url, file.getPath(), resume, "game"));
        ServiceController<bfgDownloadService> service =
                Robolectric.buildService(bfgDownloadService.class, startedDownloadService()).create().startCommand(0, 1);
        // Statuses the tests expect: 1 for a complete download, 2 for the 404, 3 after a stop
        // request.
        int status = awaitEnd(url);
        service.destroy();
        return status;
    }

    /** The intent that started bfgDownloadService; Kontagent's events may start its queue runner in between. */
    Intent startedDownloadService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !bfgDownloadService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        return started;
    }

    /** Waits, without running the game's receiver (which drops ended rows), until the download ends. */
    int awaitEnd(String url) {
        long end = System.currentTimeMillis() + 10000;
        int status;
        // A status of 0 or less means not ended yet; after 10 s the last status is returned and
        // the caller's assertEquals fails.
        while ((status = db.getDownloadStatus(url)) <= 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return status;
    }

    @Test
    public void serviceDownloadsTheFileAndTheGameReadsHowItEnded() throws Exception {
        String url = url("/game.pak");
        reader.url = url;
        NSNotificationCenter.defaultCenter().addObserver(reader, "changed", bfgDownload.BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED, null);
        // Counts the worker threads already alive, so the wait below ends once this download's
        // thread is gone and the file is read only after that.
        int workers = BfgTestSupport.threads("bfgDownloadService").size();
        assertEquals(1, download(url, false));
        BfgTestSupport.idleUntil(() -> BfgTestSupport.threads("bfgDownloadService").size() == workers);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        // The first request of a fresh download carries no Range header.
        assertEquals("null", ranges.get(0));

        // idleUntil runs the main looper, where the game's receiver drops the ended row; its
        // status then reads -1.
        BfgTestSupport.idleUntil(() -> db.getDownloadStatus(url) == -1);
        assertTrue(reader.read.toString(), reader.read.contains(1));
        assertTrue(db.getDownloads().isEmpty());

        reader.url = url("/missing");
        // Reuses game.pak: the 404 must end with status 2 and a zero-length file.
        assertEquals(2, download(reader.url, false));
        assertEquals("the error page is not written", 0, file.length());
        BfgTestSupport.idleUntil(() -> db.getDownloads().isEmpty());
        assertTrue(reader.read.toString(), reader.read.contains(2));
    }

    @Test
    public void stopRequestStopsAndResumeCompletesWithARange() throws Exception {
        String url = url("/slow");
        hold = new CountDownLatch(1);
        assertTrue(manager.beginDownload(url, file.getPath(), false, "game"));
        ServiceController<bfgDownloadService> service = Robolectric.buildService(
                bfgDownloadService.class, startedDownloadService()).create().startCommand(0, 1);
        // The server has sent 1000 bytes and is blocked on hold, so the stop request lands while
        // the transfer is still open.
        BfgTestSupport.idleUntil(() -> file.length() == 1000);
        db.setDownloadStopRequest(url, 1);
        hold.countDown();
        assertEquals(3, awaitEnd(url));
        service.destroy();
        // Ending with status 3 resets the stop request to 0.
        assertEquals(0, db.getDownloadStopRequest(url));
        assertTrue(file.length() < CONTENT.length);
        BfgTestSupport.idleUntil(() -> db.getDownloads().isEmpty());
        // The length kept becomes the offset the resume must ask for.
        long kept = file.length();

        hold = null;
        assertEquals(1, download(url, true));
        // The resume's request is the second one recorded; e.g. a kept length of 1000 would show
        // as "bytes=1000-".
        assertEquals("bytes=" + kept + "-", ranges.get(1));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

        // a server that ignores the range sends the whole file, which replaces the part kept
        Files.write(file.toPath(), java.util.Arrays.copyOf(CONTENT, 1000));
        // /whole answers 200 from offset 0 whatever Range the client sends.
        assertEquals(1, download(url("/whole"), true));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsStartOnWifiOnly() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a mobile network beginDownload returns false and no service intent is queued.
        assertFalse(manager.beginDownload(url("/game.pak"), file.getPath(), false, "game"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
