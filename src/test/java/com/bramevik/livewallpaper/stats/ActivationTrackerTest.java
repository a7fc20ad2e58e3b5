/*
 * Checks that ActivationTracker reports events to a StandInServer. activate must return quickly
 * and send its record from another thread, and recordClick must send each field it is given.
 * Records are read from server.statsRecords once awaitStats sees one within 10 s.
 */
package com.bramevik.livewallpaper.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationTrackerTest {
    private Context app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(StandInServer.configuredPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void activateReachesTheStatsServerOffTheMainThread() throws Exception {
        synchronized (server.statsRecords) {
            // The stand-in can't record while this lock is held, so a post made on this thread
            // would hang here until its timeout.
            long start = System.nanoTime();
            ActivationTracker.activate(app);
            // The two-second bound shows the call did not wait on the held lock, so the send
            // happens off this thread.
            assertTrue(System.nanoTime() - start < 2000000000L);
        }
        assertTrue(server.awaitStats(1, 10000));
        Map<String, String> record = server.statsRecords.get(0);
        assertEquals("activate", record.get("event"));
        assertEquals(app.getPackageName(), record.get("pn"));
    }

    @Test
    public void recordClickSendsTheClickedEntry() throws Exception {
        // The type arrives as its decimal string, while position and url pass through unchanged.
        ActivationTracker.recordClick(app, "com.example.skynotes", ActivationTracker.TYPE_SHOW, "2", "market://details?id=x");
        assertTrue(server.awaitStats(1, 10000));
        Map<String, String> record = server.statsRecords.get(0);
        assertEquals("click", record.get("event"));
        assertEquals("com.example.skynotes", record.get("pkg"));
        assertEquals(String.valueOf(ActivationTracker.TYPE_SHOW), record.get("type"));
        assertEquals("2", record.get("position"));
        assertEquals("market://details?id=x", record.get("url"));
    }
}
