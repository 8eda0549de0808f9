package com.telvator.bfglib.example;

import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.PublisherServices;

/**
 * Starts the example game: Robolectric plays Android's part (creates the game's activity, resumes
 * it, runs the loopers, stops it) against the stand-in publisher services, and prints what the
 * library posted and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    private static final String[] SHOWN = {"bfg_app_resume", "BFUDID_NOTIFICATION_UPDATED",
            "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "bfg_app_pause"};

    private final List<String> posted = new ArrayList<>();
    private PublisherServices services;

    public void posted(NSNotification note) {
        String line = note.getName() + (note.getObject() != null ? " (" + note.getObject() + ")" : "");
        posted.add(note.getName());
        System.out.println("game got    " + line);
    }

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        services = PublisherServices.start();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
    }

    @Test
    public void sessionThroughTheStandIn() {
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
        for (String name : SHOWN) {
            NSNotificationCenter.defaultCenter().addObserver(this, "posted", name, null);
        }
        game.start().resume();
        BfgTestSupport.idleUntil(() -> posted.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
        game.pause().stop();
        BfgTestSupport.idleFor(services, "/reporting");
        for (PublisherServices.Request r : services.received()) {
            System.out.println("stand-in    " + r);
        }
        assertTrue(posted.contains("bfg_app_pause"));
    }
}
