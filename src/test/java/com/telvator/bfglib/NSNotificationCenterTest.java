/*
 * Checks that NSNotificationCenter delivers the same NSNotification object once per post, whether
 * the earlier post is still queued or already delivered, and how equalsIgnoreMessage compares two
 * notifications.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest {

    @Before
    public void setUp() {
        BfgTestSupport.reset();
        // reset() puts the statics back, so the default center is initialized again for each test.
        NSNotificationCenter.initialize();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
    }

    @Test
    public void aNotificationPostedAgainArrivesAgainAndUnknownNamesAreHarmless() {
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        SessionTest.Recorder r = new SessionTest.Recorder("tick");
        NSNotification tick = NSNotification.notificationWithName("tick", "level 1");
        center.postNotification(tick, 0);
        center.postNotification(tick, 0); // while the first is queued
        shadowOf(Looper.getMainLooper()).idle();
        center.postNotification(tick, 0); // after delivery
        shadowOf(Looper.getMainLooper()).idle();
        // Three posts, three deliveries: a duplicate still in the queue is not merged.
        assertEquals(3, r.count("tick"));

        // Removing an observer for a name never posted must not throw.
        center.removeObserver(r, "never_posted", null);
        // The name compares without regard to case, but the object must match: "level 1" against
        // null is unequal.
        assertTrue(tick.equalsIgnoreMessage(NSNotification.notificationWithName("TICK", "level 1")));
        assertFalse(tick.equalsIgnoreMessage(NSNotification.notificationWithName("tick", null)));
    }
}
