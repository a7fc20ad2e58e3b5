/*
 * Builds MainActivity with Robolectric against a StandInServer started for each test, and works
 * through the pages of its ViewPager. It covers the image page, choosing an image, the settings
 * page, the recommend dialog and the recommend page with ads. page(position) selects a tab,
 * flushes fragment transactions and finds the fragment by the tag FragmentPagerAdapter gives it.
 * Tests read and write PrefsUtil, listen on WallpaperEventBus, check started intents through the
 * shadow application, and read the server's stats records to see which clicks were reported.
 */
package com.bramevik.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.WallpaperEventBus;
import com.bramevik.livewallpaper.setter.WallpaperListener;
import com.bramevik.livewallpaper.ui.AppItemView;
import com.bramevik.livewallpaper.ui.RecommendDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/** The app's screens, started as Android starts them (jobs 13 to 17). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LAUNCHER = "com.apusapps.launcher";
    private StandInServer server;
    private Application app;
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void start() throws Exception {
        // The server is up before setup(), so requests made while the pages load reach it; stop in
        // @After frees the port for the next test.
        server = StandInServer.start(StandInServer.configuredPort());
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.view_pager);
    }

    @After
    public void stop() {
        server.stop();
    }

    private View page(int position) {
        pager.setCurrentItem(position);
        // Flushing pending transactions adds the selected page's fragment now; otherwise
        // findFragmentByTag can return null and f.getView() throws.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return f.getView();
    }

    @Test
    public void imagePageShowsRoundedImage() {
        ImageView image = (ImageView) page(0).findViewById(R.id.imageView_wallpaper);
        EngineHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A fully transparent pixel at (0, 0) shows the corners were rounded away, while the
        // centre keeps the image's colour.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.rgb(250, 200, 40), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(View.GONE, page(0).findViewById(R.id.image_loading).getVisibility());
    }

    @Test
    public void choosingAnImageStoresAndDispatchesIt() {
        PrefsUtil.setBoolean(app, "sp_switcher_use_blur_wallpaper", true);
        List<String> seen = new ArrayList<>();
        WallpaperListener listener = new WallpaperListener() {
            public void onProgress(int index) { seen.add("progress " + index); }
            public void onFinished(boolean ok) { seen.add("finished " + ok); }
        };
        WallpaperEventBus.getInstance().addListener(listener);
        // With page 1 selected the click picks image index 1, and the listener must see progress
        // for that index and then finished true, in that order.
        page(1);
        activity.findViewById(R.id.btn_set_wallpaper).performClick();
        WallpaperEventBus.getInstance().removeListener(listener);

        assertEquals(1, PrefsUtil.getInt(app, "sp_last_wallpaper_index", 0));
        assertEquals("[progress 1, finished true]", seen.toString());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(BrameVikService.class.getName(), ((android.content.ComponentName) chooser
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());

        // With page 3 selected the same button leaves the stored index at 1.
        page(3);
        activity.findViewById(R.id.btn_set_wallpaper).performClick();
        assertEquals(1, PrefsUtil.getInt(app, "sp_last_wallpaper_index", 0));
    }

    @Test
    public void settingsSaveSwitchesAndBlurNeedsTheLauncher() {
        View settings = page(3);
        CheckBox loop = (CheckBox) settings.findViewById(R.id.checkbox_loop);
        CheckBox blur = (CheckBox) settings.findViewById(R.id.checkbox_blur);
        assertTrue(loop.isChecked());
        // Loop starts checked and one click stores false. The getter's default of true shows that
        // false was written rather than missing.
        loop.performClick();
        assertFalse(PrefsUtil.getBoolean(app, "sp_switcher_use_loop_wallpaper", true));

        // With no package named LAUNCHER installed, a click to turn blur on is refused: the box
        // stays unchecked, false is stored and a RecommendDialog opens.
        blur.performClick();
        assertFalse(blur.isChecked());
        assertFalse(PrefsUtil.getBoolean(app, "sp_switcher_use_blur_wallpaper", true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecommendDialog);

        // Registering a package named LAUNCHER with the shadow package manager is enough for the
        // next click to store true.
        PackageInfo info = new PackageInfo();
        info.packageName = LAUNCHER;
        shadowOf(app.getPackageManager()).installPackage(info);
        blur.performClick();
        assertTrue(PrefsUtil.getBoolean(app, "sp_switcher_use_blur_wallpaper", false));
    }

    @Test
    public void recommendDialogDownloadsOrCloses() throws Exception {
        RecommendDialog dialog = new RecommendDialog(activity);
        dialog.show();
        Bitmap banner = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image_banner)).getDrawable()).getBitmap();
        // A transparent corner pixel shows the banner is rounded like the wallpaper image.
        assertEquals(0, Color.alpha(banner.getPixel(0, 0)));
        // Download closes the dialog, opens a web page and reports LAUNCHER to the stats server;
        // awaitStats allows the post 5000 ms to arrive.
        dialog.findViewById(R.id.btn_download).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://www.launcher-site.example", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(server.awaitStats(1, 5000));
        assertEquals(LAUNCHER, server.statsRecords.get(0).get("pkg"));

        Dialog closing = new RecommendDialog(activity);
        closing.show();
        // The close icon dismisses the dialog without starting any activity.
        closing.findViewById(R.id.image_finish).performClick();
        assertFalse(closing.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recommendPageShowsPromoThenAdsWithIcons() throws Exception {
        LinearLayout apps = (LinearLayout) page(4).findViewById(R.id.layout_apps);
        // Before ads arrive, the first row is the launcher promo. The wait needs four rows and a
        // different first title, which shows ads have replaced the promo.
        assertEquals(app.getString(R.string.apus_launcher), title(apps.getChildAt(0)));
        EngineHost.waitFor(() -> apps.getChildCount() == 4
                && !title(apps.getChildAt(0)).equals(app.getString(R.string.apus_launcher)));
        // An ad's icon is saved in the files directory under its package name, and the wait holds
        // until the first ad's file exists.
        File icon = new File(app.getFilesDir(), firstAdPackage());
        EngineHost.waitFor(icon::exists);

        apps.getChildAt(0).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // Clicking the first row opens a page ending in /wallpaper_en.html and reports that ad's
        // package to the stats server.
        assertTrue(store.getDataString().endsWith("/wallpaper_en.html"));
        assertTrue(server.awaitStats(1, 5000));
        assertEquals(icon.getName(), server.statsRecords.get(0).get("pkg"));
    }

    private String firstAdPackage() throws Exception {
        // Reads stubs/data/ads.json relative to the working directory and returns the first
        // packagename that differs from the app's own, or an empty string if none does.
        String json = new String(java.nio.file.Files.readAllBytes(new File("stubs/data/ads.json").toPath()));
        org.json.JSONArray list = new org.json.JSONObject(json).getJSONArray("result");
        for (int i = 0; i < list.length(); i++) {
            String pkg = list.getJSONObject(i).getString("packagename");
            if (!pkg.equals(app.getPackageName())) {
                return pkg;
            }
        }
        return "";
    }

    private static String title(View row) {
        // Child 1 of an AppItemView row holds its texts, and the first of them is the title; a
        // different row layout makes these casts throw.
        LinearLayout texts = (LinearLayout) ((AppItemView) row).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }
}
