/*
 * Robolectric tests of the session lifecycle: how activity start, resume, pause and stop,
 * screen-off and user-present broadcasts, the keyguard, and destroy followed by re-initialize
 * drive startup requests, session reports and the notifications posted along the way. Each test
 * starts from reset library state and a fresh PublisherServices; createGame builds the activity
 * and points settings at that server before the test starts and resumes it. Requests are awaited
 * by path prefix and count, and notifications are captured by Recorders that register in their
 * constructor. Two tests also check that prompts delivered in the startup settings show once per
 * modification and open their links in or outside the app.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.telvator.bfglib.example.ExampleGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PublisherServices;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Notification names as plain strings; they must equal the names the library posts or the
     * recorders stay empty.
     */
    static final String UDID_UPDATED = "BFUDID_NOTIFICATION_UPDATED";
    static final String SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    static final String CONTINUE = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    static final String RESUMED = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";

    /** Records the notifications it is registered for, in order. */
    public static class Recorder {
        final List<String> names = new ArrayList<>();
        /**
         * Holds each notification's object at the same index as its name in names.
         */
        final List<Object> objects = new ArrayList<>();

        /**
         * Observes only the given names and only from construction on, so a Recorder must exist
         * before the events it should catch.
         */
        Recorder(String... names) {
            for (String name : names) {
                NSNotificationCenter.defaultCenter().addObserver(this, "note", name, null);
            }
        }

        /**
         * Called by the notification center under the name "note" it was registered with.
         */
        public void note(NSNotification n) {
            names.add(n.getName());
            objects.add(n.getObject());
        }

        int count(String name) {
            int c = 0;
            for (String n : names) c += n.equals(name) ? 1 : 0;
            return c;
        }
    }

    PublisherServices server;

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        server = PublisherServices.start();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        server.stop();
    }

    ActivityController<ExampleGame> createGame(Intent intent) {
        // Only create() is run, so each test chooses when start and resume happen; a null intent
        // builds the activity with no launch extras.
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class, intent).create();
        // Pointed after create() so the startup and session requests that follow reach this
        // server.
        server.pointSettingsAtMe();
        return game;
    }

    List<PublisherServices.Request> requests(String prefix) {
        List<PublisherServices.Request> found = new ArrayList<>();
        // Keeps every matching request in the order the server received it.
        for (PublisherServices.Request r : server.received()) {
            if (r.path.startsWith(prefix)) found.add(r);
        }
        return found;
    }

    /**
     * count is 1-based: waits until at least count matching requests arrived and returns the
     * count-th, e.g. count 2 returns index 1.
     */
    PublisherServices.Request awaitRequest(String prefix, int count) {
        BfgTestSupport.idleUntil(() -> requests(prefix).size() >= count);
        return requests(prefix).get(count - 1);
    }

    @Test
    public void resumeStartsSessionWithSettingsAndStopEndsIt() {
        ActivityController<ExampleGame> game = createGame(null);
        // Registered before resume so the notifications posted during the first startup are
        // caught.
        Recorder r = new Recorder(UDID_UPDATED, SETTINGS_UPDATED, CONTINUE, RESUMED);
        game.start().resume();
        PublisherServices.Request startup = awaitRequest("/mobile/3/startup.php", 1);
        BfgTestSupport.idleUntil(() -> r.names.contains(SETTINGS_UPDATED));

        String udid = bfgSettings.getString("BFGUDID", null);
        // The generated id is 40 lowercase hex digits and is the one sent as bfgudid at startup.
        assertTrue(udid.matches("[0-9a-f]{40}"));
        assertEquals(udid, startup.param("bfgudid"));
        // A first launch posts the UDID update, then CONTINUE, then the settings update, and no
        // RESUMED.
        assertEquals(List.of(UDID_UPDATED, CONTINUE, SETTINGS_UPDATED), r.names);
        // The UDID notification carries TRUE on first launch and FALSE later when the stored id is
        // reused.
        assertEquals(Boolean.TRUE, r.objects.get(0));
        assertEquals("1001", bfgSettings.getString("game_id", null));
        String sessionId = bfgSettings.getString("session_id", null);
        assertNotNull(sessionId);
        assertTrue(bfgManager.activitiesStateResumed());

        // Stopping ends the session with a report under the same session id and start type launch.
        game.pause().stop();
        PublisherServices.Request log = awaitRequest("/reporting/3/session.php", 1);
        assertFalse(bfgManager.activitiesStateResumed());
        assertEquals(sessionId, log.param("sessionID"));
        assertEquals("launch", log.param("sessionStartedType"));

        // Coming back sends a second startup, keeps the UDID, posts RESUMED instead of another
        // CONTINUE and begins a new session reported as resume.
        game.restart().resume();
        awaitRequest("/mobile/3/startup.php", 2);
        BfgTestSupport.idleUntil(() -> r.count(SETTINGS_UPDATED) == 2);
        assertEquals(udid, bfgSettings.getString("BFGUDID", null));
        assertEquals(Boolean.FALSE, r.objects.get(r.names.lastIndexOf(UDID_UPDATED)));
        assertEquals(1, r.count(CONTINUE));
        assertEquals(1, r.count(RESUMED));
        assertNotEquals(sessionId, bfgSettings.getString("session_id", null));
        game.pause().stop();
        assertEquals("resume", awaitRequest("/reporting/3/session.php", 2).param("sessionStartedType"));
    }

    @Test
    public void startTypeFollowsTheLaunchIntent() {
        Intent push = new Intent().putExtra("opened_from_push", true);
        Intent local = new Intent().putExtra("openedFromLocal", true);
        // A VIEW intent with data counts as a deep link even though it also carries the
        // local-notification extra.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://level/3")).putExtra("openedFromLocal", true);
        String[] expected = {"push_notification", "local_notification", "deep_link"};
        Intent[] intents = {push, local, deepLink};
        for (int i = 0; i < intents.length; i++) {
            // No reset between rounds, so the i-th round's report is the (i + 1)-th session
            // request overall.
            createGame(intents[i]).start().resume().pause().stop();
            assertEquals(expected[i], awaitRequest("/reporting/3/session.php", i + 1).param("sessionStartedType"));
        }
    }

    @Test
    public void screenOffResignsAndKeyguardHoldsResumeUntilUserPresent() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<ExampleGame> game = createGame(null).start().resume();
        BfgTestSupport.idleUntil(() -> requests("/mobile/3/startup.php").size() == 1);

        // Screen-off alone ends the session and sends a report while the activity itself stays
        // resumed.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitRequest("/reporting/3/session.php", 1);
        assertFalse(bfgManager.activitiesStateResumed());

        // the device locked: the activity resumes behind the keyguard
        game.pause();
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard report that the device is locked.
        shadowOf(km).setinRestrictedInputMode(true);
        game.resume();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BfgTestSupport.idleUntil(() -> true);
        // A resume behind the keyguard does not restart the session: still not resumed and no
        // second startup.
        assertFalse(bfgManager.activitiesStateResumed());
        assertEquals(1, requests("/mobile/3/startup.php").size());

        shadowOf(km).setinRestrictedInputMode(false);
        // Once the keyguard is cleared, user-present resumes the session with a second startup,
        // and the locked period sent no extra session report.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        awaitRequest("/mobile/3/startup.php", 2);
        assertTrue(bfgManager.activitiesStateResumed());
        assertEquals(1, requests("/reporting/3/session.php").size());
        game.pause().stop();
        assertEquals("resume", awaitRequest("/reporting/3/session.php", 2).param("sessionStartedType"));
    }

    @Test
    public void destroyCleansUpAndInitializeWorksAgain() {
        createGame(null).start().resume();
        // Registered after resume, so the wait relies on the settings update arriving
        // asynchronously.
        Recorder before = new Recorder(SETTINGS_UPDATED);
        BfgTestSupport.idleUntil(() -> before.names.size() == 1);
        // The heartbeat threads are captured by name before destroy, so their end can be checked
        // after the restart.
        List<Thread> heartbeats = BfgTestSupport.threads("KT Heartbeat");
        bfgManager.destroy();
        assertFalse(bfgManager.isInitialized());
        // Destroy also unregisters the connectivity receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());

        ActivityController<ExampleGame> again = createGame(null);
        Recorder r = new Recorder(CONTINUE, SETTINGS_UPDATED);
        again.start().resume();
        // The server spans both lifetimes, so the re-initialized library's startup is the second
        // one received.
        awaitRequest("/mobile/3/startup.php", 2);
        BfgTestSupport.idleUntil(() -> r.names.contains(SETTINGS_UPDATED));
        // After re-initialize the resume counts as a fresh start: CONTINUE again, not RESUMED.
        assertEquals(List.of(CONTINUE, SETTINGS_UPDATED), r.names);
        // the first game's heartbeat stopped with it
        BfgTestSupport.idleUntil(() -> heartbeats.stream().noneMatch(Thread::isAlive));
        again.pause().stop();
        // The first session after re-initialize is reported as a launch.
        assertEquals("launch", awaitRequest("/reporting/3/session.php", 1).param("sessionStartedType"));
    }

    @Test
    public void serverPromptShowsOnceUntilItsModifiedDateMovesOn() {
        // A mutable map so the test can later change modifiedDateTime and publish the prompt
        // again.
        Map<String, Object> prompt = new HashMap<>(Map.of("messageId", 42, "title", "News", "message", "A new level",
                "cancelButtonTitle", "Later", "modifiedDateTime", "2024-01-01 10:00:00", "showOncePerUser", false,
                "otherButtonTitle", Map.of("Read", Map.of("link", "http://127.0.0.1/news", "linkType", "internal"))));
        // Published before the game is created so the first startup delivers the prompt.
        server.putStartupSetting("prompts", List.of(prompt));
        ActivityController<ExampleGame> game = createGame(null);
        Recorder r = new Recorder(SETTINGS_UPDATED);

        game.start().resume();
        BfgTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertEquals("News", shadowOf(first).getTitle().toString());
        // The cancel button ("Later") dismisses the dialog.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BfgTestSupport.idleUntil(() -> true);
        assertFalse(first.isShowing());

        // shown since its last modification: not shown again
        game.pause().stop().restart().resume();
        BfgTestSupport.idleUntil(() -> r.names.size() == 2);
        BfgTestSupport.idleUntil(() -> true);
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // modified since: shown again
        prompt.put("modifiedDateTime", "2024-02-01 10:00:00");
        server.putStartupSetting("prompts", List.of(prompt));
        game.pause().stop().restart().resume();
        BfgTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // linkType internal opens the link in the library's browser activity, passed as the
        // startURL extra with possible appended parameters.
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BfgTestSupport.idleUntil(() -> true);
        Intent browser = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(bfgWebBrowser.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("startURL").startsWith("http://127.0.0.1/news"));
    }

    @Test
    public void promptWithAWordIdAndNoLinkTypeOpensItsLinkAndIsNotShownAgain() {
        // A text messageId and no linkType; the one button appears as the positive button.
        server.putStartupSetting("prompts", List.of(Map.of("messageId", "spring-sale", "title", "Sale",
                "modifiedDateTime", "2024-01-01 10:00:00", "otherButtonTitle", Map.of("Open", Map.of("link", "http://127.0.0.1/sale")))));
        ActivityController<ExampleGame> game = createGame(null);
        Recorder r = new Recorder(SETTINGS_UPDATED);
        game.start().resume();
        BfgTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BfgTestSupport.idleUntil(() -> true);
        Intent opened = shadowOf(game.get()).getNextStartedActivity();
        // Without a linkType the link opens through a VIEW intent rather than the library's
        // browser.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("http://127.0.0.1/sale"));

        // After the link was opened the prompt is not shown again on the next startup, since the
        // latest dialog stays the same.
        game.pause().stop().restart().resume();
        BfgTestSupport.idleUntil(() -> r.names.size() == 2);
        BfgTestSupport.idleUntil(() -> true);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
