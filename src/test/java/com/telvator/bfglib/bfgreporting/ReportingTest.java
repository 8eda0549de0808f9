package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.example.ExampleGame;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.PublisherServices;

/** Session logs and survey data reach the reporting service; failed requests are kept and sent again. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    private static final String SESSION_LOG = "/reporting/3/session.php";
    private PublisherServices services;

    @Before
    public void setUp() throws IOException {
        BfgTestSupport.reset();
        services = PublisherServices.start();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
    }

    private ActivityController<ExampleGame> startGame() {
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        game.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    private List<PublisherServices.Request> received(String path) {
        List<PublisherServices.Request> found = new ArrayList<>();
        for (PublisherServices.Request r : services.received()) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    private static String closedPortServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/reporting";
        }
    }

    // The failed send has been answered (connectionDidFinishLoading) and the request kept
    private static void awaitFailedSend() {
        BfgTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("bfgReportingQueue").size() > 0);
    }

    @Test
    public void eachSessionLogReachesTheReportingServiceAtStopAndStartsAfresh() {
        ActivityController<ExampleGame> game = startGame();
        String firstSession = bfgSettings.getString("session_id", null);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_COUNT);
        bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_COUNT);
        bfgReporting.sharedInstance().incrementGDNTabTapCount();
        game.pause().stop();

        PublisherServices.Request log = BfgTestSupport.idleFor(services, SESSION_LOG);
        assertEquals(firstSession, log.param("sessionID"));
        assertEquals("launch", log.param("sessionStartedType"));
        assertNotNull(log.param("sessionDuration"));
        assertEquals("FAS", log.param("sessionEndedType"));
        assertEquals("2", log.param("rateMainmenuCount"));
        assertEquals("1", log.param("gdnTabTapCount"));
        assertEquals("Android", log.param("osInfo"));
        assertEquals(bfgUtils.bfgUDID(), log.param("bfgudid"));
        // answered, so nothing is kept
        BfgTestSupport.idleUntil(() -> bfgSettings.get("reporting_queue") == null);

        // the next session reports only its own data
        game.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop();
        BfgTestSupport.idleUntil(() -> received(SESSION_LOG).size() == 2);
        PublisherServices.Request second = received(SESSION_LOG).get(1);
        assertNotEquals(firstSession, second.param("sessionID"));
        assertEquals(bfgSettings.getString("session_id", null), second.param("sessionID"));
        assertEquals("resume", second.param("sessionStartedType"));
        assertEquals("0", second.param("gdnTabTapCount"));
        assertNull(second.param("rateMainmenuCount"));
    }

    @Test
    public void failedSessionLogIsKeptAndSentWithTheNextRequestTheSurvey() throws IOException {
        ActivityController<ExampleGame> game = startGame();
        String failedSession = bfgSettings.getString("session_id", null);
        bfgSettings.set("reporting_service", closedPortServer());
        game.pause().stop();
        awaitFailedSend();
        assertEquals(0, received(SESSION_LOG).size());

        bfgSettings.set("reporting_service", services.url("reporting"));
        bfgReporting.sharedInstance().sendSurveyData(true, false, true, "too hard & slow");

        PublisherServices.Request survey = BfgTestSupport.idleFor(services, "/reporting/3/survey.php");
        assertEquals("1", survey.param("played"));
        assertEquals("0", survey.param("recommend"));
        assertEquals("1", survey.param("reviewed"));
        assertEquals("too hard & slow", survey.param("comments"));
        assertEquals(failedSession, BfgTestSupport.idleFor(services, SESSION_LOG).param("sessionID"));
        BfgTestSupport.idleUntil(() -> bfgSettings.get("reporting_queue") == null);
        assertEquals(1, received(SESSION_LOG).size());
    }

    @Test
    public void sessionLogKeptByAnEarlierRunIsSentWhenTheNextRunInitializes() throws IOException {
        ActivityController<ExampleGame> game = startGame();
        String failedSession = bfgSettings.getString("session_id", null);
        bfgSettings.set("reporting_service", closedPortServer());
        game.pause().stop();
        awaitFailedSend();
        bfgSettings.set("reporting_service", services.url("reporting"));
        bfgSettings.write();

        // the process ends; the next run only initializes (no session has ended yet)
        BfgTestSupport.reset();
        Robolectric.buildActivity(ExampleGame.class).create();

        assertEquals(failedSession, BfgTestSupport.idleFor(services, SESSION_LOG).param("sessionID"));
    }
}
