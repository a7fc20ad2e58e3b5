/*
 * Builds a pager of image pages followed by a settings page and a recommend page, and wires the
 * bottom button to chooseWallpaper with the current page. chooseWallpaper stores the index,
 * announces it on the wallpaper event bus and, when this package's wallpaper is not live, sends
 * the user to the system chooser. The image count read in onCreate fixes both the page layout and
 * the bound chooseWallpaper checks.
 */
package com.bramevik.livewallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.BitmapUtils;
import com.bramevik.livewallpaper.setter.WallpaperEventBus;
import com.bramevik.livewallpaper.ui.WallpaperImageFragment;
import com.bramevik.livewallpaper.ui.WallpaperRecommendFragment;
import com.bramevik.livewallpaper.ui.WallpaperSettingsFragment;

/**
 * The app's start: hosts one page per wallpaper image, then the settings page and the recommend
 * page. The bottom button chooses the wallpaper on the current image page.
 */
public class MainActivity extends FragmentActivity {

    /** Boolean extra: open on the recommend page. */
    public static final String EXTRA_RECOMMEND_PAGE = "extra_recommend_page";

    private ViewPager viewPager;
    private int imageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        imageCount = BitmapUtils.getResourceIds(getApplicationContext()).length;
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return imageCount + 2;
            }

            @Override
            public Fragment getItem(int position) {
                if (position < imageCount) {
                    // Pages count from 0 but image fragments from 1: page 0 gets 1, page 2 gets 3.
                    return WallpaperImageFragment.newInstance(position + 1);
                }
                // With 5 images, pages 0 to 4 are images, page 5 is settings and page 6 is
                // recommend, so getCount returns 7.
                return position == imageCount ? new WallpaperSettingsFragment() : new WallpaperRecommendFragment();
            }
        });
        if (getIntent().getBooleanExtra(EXTRA_RECOMMEND_PAGE, false)) {
            // imageCount + 1 is the last page, the recommend page.
            viewPager.setCurrentItem(imageCount + 1);
        }

        findViewById(R.id.btn_set_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseWallpaper(viewPager.getCurrentItem());
            }
        });
    }

    /**
     * Stores the index, hands it and the blur switch to running engines, and opens the system's
     * live-wallpaper chooser when this wallpaper is not the live one.
     */
    private void chooseWallpaper(int index) {
        // The settings and recommend pages sit at imageCount and past it, so the button does
        // nothing there.
        if (index >= imageCount) {
            return;
        }
        Context context = getApplicationContext();
        PrefsUtil.setInt(context, "sp_last_wallpaper_index", index);
        // Progress carries the index, then finished carries the blur switch, read fresh because
        // the wallpaper service may have written it from its own process.
        WallpaperEventBus.getInstance().dispatchProgress(index);
        WallpaperEventBus.getInstance().dispatchFinished(
                PrefsUtil.getFreshBoolean(context, "sp_switcher_use_blur_wallpaper", false));

        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        // A null info means no live wallpaper is set, so the chooser opens then too. From API 16
        // the intent names this app's service directly; older versions open the general list.
        if (info == null || !getPackageName().equals(info.getPackageName())) {
            Intent intent;
            if (Build.VERSION.SDK_INT >= 16) {
                intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, BrameVikService.class));
            } else {
                intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            }
            startActivity(intent);
        }
    }
}
