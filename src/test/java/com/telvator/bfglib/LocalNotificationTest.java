/*
 * Checks bfgLocalNotificationManager under Robolectric: scheduling sets an alarm, firing it shows
 * a notification whose content intent opens ExampleGame, and a boot broadcast re-arms only
 * notifications that were neither shown nor cancelled. Ids come back negative, counting down from
 * -1, and the count carries on after BfgTestSupport.reset() clears the statics.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.example.ExampleGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import standin.PublisherServices;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    Context app;
    AlarmManager alarms;
    NotificationManager notifications;
    PublisherServices services;

    @Before
    public void setUp() throws Exception {
        BfgTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        services = PublisherServices.start();
        // The activity is only created; these tests never start or resume it.
        Robolectric.buildActivity(ExampleGame.class).create();
        services.pointSettingsAtMe();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
        services.stop();
    }

    /**
     * Each notification is due 60 s ahead with text title + " text"; the shadow alarm manager
     * fires it, so no test waits.
     */
    long schedule(String title) {
        return schedule(title, new Intent(app, ExampleGame.class));
    }

    long schedule(String title, Intent intent) {
        return bfgLocalNotificationManager.sharedInstance().scheduleNotification(title, title + " text",
                android.R.drawable.star_on, intent, System.currentTimeMillis() + 60000, true);
    }

    void fireAll() {
        // Fires each scheduled alarm, then idleUntil with an always-true condition idles the main
        // looper once so the receiver's work runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        BfgTestSupport.idleUntil(() -> true);
    }

    @Test
    public void scheduledNotificationFiresThroughItsReceiverAndIsForgotten() throws Exception {
        long id = schedule("Come back");
        // The first id of a fresh run is -1.
        assertEquals(-1, id);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        fireAll();
        // The id is cast to int to look the notification up in NotificationManager.
        Notification shown = shadowOf(notifications).getNotification((int) id);
        assertNotNull(shown);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back text", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ExampleGame.class.getName(), launch.getComponent().getClassName());
        // Besides the game's own intent, the launch carries openedFromLocal = true.
        assertTrue(launch.getBooleanExtra("openedFromLocal", false));

        // forgotten: the same alarm again shows nothing, a reboot restores nothing
        notifications.cancelAll();
        fireAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BfgTestSupport.idleUntil(() -> true);
        fireAll();
        // Nothing shown after cancelAll means neither the refired alarm nor the boot broadcast
        // brought the shown notification back.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eachShownNotificationHandsItsOwnExtrasToTheGame() throws Exception {
        long[] ids = new long[2];
        for (int level = 1; level <= 2; level++) {
            // Two notifications built from intents that differ only in their level extra.
            ids[level - 1] = schedule("Level " + level, new Intent(app, ExampleGame.class).putExtra("level", level));
        }
        fireAll();
        for (int level = 1; level <= 2; level++) {
            // Sending each content intent in turn must start the activity with that notification's
            // own level, 1 then 2, not the level of the last one scheduled.
            shadowOf(notifications).getNotification((int) ids[level - 1]).contentIntent.send();
            assertEquals(level, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("level", 0));
        }
    }

    @Test
    public void cancelledNeverShowsAndRebootRestoresTheRestWithIdsCountingOn() {
        long cancelled = schedule("Cancelled");
        long kept = schedule("Kept");
        // Ids count down: the second schedule gives -2.
        assertEquals(-2, kept);
        bfgLocalNotificationManager.sharedInstance().cancelNotification(cancelled);
        // Cancelling removes that notification's alarm, leaving one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // reboot: the process and its alarms are gone
        BfgTestSupport.reset();
        // The shadow alarm manager outlives reset(), so the remaining alarms are cancelled here by
        // hand.
        List<ShadowAlarmManager.ScheduledAlarm> pending = shadowOf(alarms).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : pending) {
            alarms.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        BfgTestSupport.idleUntil(() -> true);
        // The boot broadcast re-arms exactly one alarm, the one for Kept.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        fireAll();
        assertNull(shadowOf(notifications).getNotification((int) cancelled));
        assertEquals("Kept", shadowOf(notifications).getNotification((int) kept).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(notifications).size());
        // The id counter survives the reset, so the next id is -3.
        assertEquals(-3, schedule("Next"));
    }
}
