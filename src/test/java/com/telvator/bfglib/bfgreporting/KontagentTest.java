package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGame;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import standin.PublisherServices;

/** Kontagent events go out through bfgCachedQueueRunner, which keeps and later sends those that failed. */
@RunWith(RobolectricTestRunner.class)
public class KontagentTest {

    // the api key that the stand-in's startup settings hand out
    private static final String KEY = "standin-kontagent-key";
    private PublisherServices services;
    private HttpServer lateServer;

    @Before
    public void setUp() throws IOException {
        BfgTestSupport.reset();
        services = PublisherServices.start();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
        if (lateServer != null) {
            lateServer.stop(0);
        }
    }

    private ActivityController<ExampleGame> startGame() {
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        game.start().resume();
        BfgTestSupport.idleUntil(() -> bfgKontagent.sharedInstance().isEnabled());
        return game;
    }

    private static Intent nextRunnerStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (bfgCachedQueueRunner.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void installEventReachesKontagentAndTheRunnerIsStarted() throws Exception {
        ActivityController<ExampleGame> game = startGame();
        // settings that arrive again set Kontagent up again
        bfgKontagent.sharedInstance().notification_startup_settings_updated(null);
        List<Thread> heartbeats = BfgTestSupport.threads("KT Heartbeat");
        game.pause().stop();
        BfgTestSupport.idleUntil(() -> heartbeats.stream().noneMatch(Thread::isAlive));

        PublisherServices.Request install = BfgTestSupport.idleFor(services, "/kontagent/api/v1/" + KEY + "/apa/");
        assertEquals(String.valueOf(bfgManager.sharedInstance().userID()), install.param("s"));
        JSONObject data = new JSONObject(new String(Base64.decode(install.param("data"), Base64.URL_SAFE)));
        assertEquals(bfgUtils.bfgUDID(), data.getString("bfgudid"));
        assertEquals(bfgSettings.getString("session_id", null), data.getString("sessionId"));
        BfgTestSupport.idleFor(services, "/kontagent/api/v1/" + KEY + "/cpu/");
        BfgTestSupport.idleUntil(() -> nextRunnerStart() != null);
    }

    @Test
    public void tooLongEventIsSentAsAWarningInItsPlace() throws Exception {
        startGame();
        bfgKontagent.logCustomEvent("level_up", 3, 7, "x".repeat(2100), null, null, null);
        PublisherServices.Request warning = BfgTestSupport.idleFor(services, "/kontagent/api/v1/" + KEY + "/evt/");
        assertEquals("level_up", warning.param("n"));
        assertTrue(warning.param("st1"), warning.param("st1").matches("Event URL is too long. URL length = \\d+ KT_MAX_URL = 2000"));
    }

    @Test
    public void failedEventIsKeptAndSentOnceWhenTheRunnerRuns() throws Exception {
        startGame();
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        bfgSettings.set("kontagent_server", "http://127.0.0.1:" + port + "/kontagent");
        bfgKontagent.logCustomEvent("level_up", 3, 7, "forest", null, null, null);
        // the send fails, then the runner is started
        BfgTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("bfgCachedQueueRunner").stream().anyMatch(l -> l.msg.contains("n=level_up")));
        Intent[] start = new Intent[1];
        BfgTestSupport.idleUntil(() -> (start[0] = nextRunnerStart()) != null);

        List<String> paths = new CopyOnWriteArrayList<>();
        lateServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        lateServer.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        lateServer.start();

        for (int run = 1; run <= 2; run++) {
            ServiceController<bfgCachedQueueRunner> runner = Robolectric.buildService(bfgCachedQueueRunner.class, start[0]).create().startCommand(0, run);
            BfgTestSupport.idleUntil(() -> shadowOf(runner.get()).isStoppedBySelf());
        }
        // the kept event went out on the first run only
        long sent = paths.stream().filter(p -> p.startsWith("/kontagent/api/v1/" + KEY + "/evt/")).count();
        assertEquals(1, sent);
        String event = paths.stream().filter(p -> p.contains("/evt/")).findFirst().orElse(null);
        assertNotNull(event);
        assertTrue(event, event.contains("n=level_up") && event.contains("v=3") && event.contains("l=7") && event.contains("st1=forest"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
