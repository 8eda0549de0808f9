/*
 * Checks that bfgSettings values of several kinds survive a simulated restart: they are set and
 * written while the example game's activity is created, every library static is cleared, and a
 * freshly created activity must read the same values back.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.example.ExampleGame;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgSettingsTest {

    @Before
    public void setUp() {
        BfgTestSupport.reset();
    }

    @After
    public void tearDown() {
        BfgTestSupport.reset();
    }

    @Test
    public void settingsWrittenInOneRunAreReadInTheNext() {
        // Creating the activity sets bfgSettings up; set and write are used only after that.
        Robolectric.buildActivity(ExampleGame.class).create();
        Hashtable<String, Object> prompt = new Hashtable<>();
        prompt.put("messageId", 42);
        prompt.put("modifiedDateTime", "2024-01-02 03:04:05");
        Vector<Hashtable<String, Object>> prompts = new Vector<>(Arrays.asList(prompt));
        bfgSettings.set("prompts", prompts);
        bfgSettings.set("jailed_skus", new Vector<>(Arrays.asList("a", "b")));
        // A long beyond int range checks that the value is read back as a long, not truncated.
        bfgSettings.set("session_starttime", 1700000000123L);
        bfgSettings.set("app_store", "google");
        bfgSettings.set("review_url", "market://details?id=x");
        bfgSettings.write();

        // the process ends: every static of the library is dropped
        BfgTestSupport.reset();
        Robolectric.buildActivity(ExampleGame.class).create();

        assertEquals("market://details?id=x", bfgSettings.getString("review_url", null));
        assertEquals(1700000000123L, bfgSettings.getLong("session_starttime", 0));
        // The vector of strings is compared as a list, so order is kept through the write and
        // read.
        assertEquals(Arrays.asList("a", "b"), bfgSettings.getStringVector("jailed_skus", null));
        Hashtable<String, Object> back = bfgSettings.getDictionaryArray("prompts", null).get(0);
        // messageId is read through Number since the stored 42 may come back as another numeric
        // type.
        assertEquals(42, ((Number) back.get("messageId")).intValue());
        assertEquals("2024-01-02 03:04:05", back.get("modifiedDateTime"));
    }
}
