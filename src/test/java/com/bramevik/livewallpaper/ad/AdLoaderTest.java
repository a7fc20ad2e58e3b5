/*
 * Runs AdLoader against a StandInServer and checks its cache rules. load() executes the loader,
 * waits up to 20 s for its background work, then idles the main looper so the listener runs. It
 * turns the single callback into a list of names, or into null for onNoData. Tests stop the server
 * to show that later results come from the cache, and move the stored load time to force new
 * fetches.
 */
package com.bramevik.livewallpaper.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bramevik.livewallpaper.prefs.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private static final List<String> SHOWN = Arrays.asList("Sky Notes", "Pocket Torch", "Cloud Clock", "Tidy Files");

    private Context app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(StandInServer.configuredPort());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the loader as the recommend page does; null means onNoData. */
    private List<String> load() throws Exception {
        final List<List<AdItem>> got = new ArrayList<>();
        AdLoader loader = new AdLoader(app, new AdLoader.AdLoadListener() {
            @Override
            public void onNoData() {
                got.add(null);
            }

            @Override
            public void onAdsLoaded(List<AdItem> result) {
                got.add(result);
            }
        });
        loader.execute();
        // get waits only for the background work; the listener runs on the main looper, so idle()
        // is needed before got is checked.
        loader.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must give exactly one callback, never none and never both.
        assertEquals(1, got.size());
        if (got.get(0) == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (AdItem item : got.get(0)) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void fetchesOnceThenServesTheCacheWithinTheHour() throws Exception {
        // Six ads served: the app's own is dropped, the sixth is past the cap of four.
        assertEquals(SHOWN, load());
        // The one request carries the app's package name as pn, and the result is cached in
        // wallpaper_ad.dat.
        assertEquals(1, server.adRequests.size());
        assertEquals(app.getPackageName(), server.adRequests.get(0).get("pn"));
        assertTrue(new File(app.getFilesDir(), "wallpaper_ad.dat").exists());

        // With the server gone the same four names still come back, so within the hour the loader
        // reads the cache instead of fetching.
        server.stop();
        server = null;
        assertEquals(SHOWN, load());
    }

    @Test
    public void staleOrFutureTimestampFetchesAgainAndDropsOldIcons() throws Exception {
        load();
        File oldIcon = new File(app.getFilesDir(), "com.example.skynotes");
        assertTrue(oldIcon.createNewFile());

        // A load time two hours old, and later one an hour in the future, both lead to a new
        // request. The refetch also deletes the icon file left from the earlier data.
        PrefsUtil.setLong(app, "sp_load_ad_data_time", System.currentTimeMillis() - 2 * 3600 * 1000L);
        assertEquals(SHOWN, load());
        assertEquals(2, server.adRequests.size());
        assertFalse(oldIcon.exists());

        PrefsUtil.setLong(app, "sp_load_ad_data_time", System.currentTimeMillis() + 3600 * 1000L);
        assertNotNull(load());
        assertEquals(3, server.adRequests.size());
    }

    @Test
    public void noServerAndNoCacheGivesNoData() throws Exception {
        server.stop();
        server = null;
        // With neither a server nor a cache the loader reports onNoData, which load turns into
        // null.
        assertNull(load());
    }
}
