/*
 * Builds a page of recommended apps on a rounded gradient card. A fixed launcher promo row comes
 * first; once AdLoader delivers a list, it is replaced by one AppItemView per AdItem, in list
 * order. Icons are cached in the app's files directory under each item's packageName. Icons
 * already on disk are set when the rows are built, and DownloadIconsTask fetches the rest and
 * reports each finished index so the matching row can show its icon. A row's child position, its
 * view tag and its index in the shared items field are the same number, and both the progress
 * callback and AppItemClickListener depend on that.
 */
package com.bramevik.livewallpaper.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bramevik.livewallpaper.ad.AdItem;
import com.bramevik.livewallpaper.ad.AdLoader;
import com.bramevik.livewallpaper.setter.Config;
import com.bramevik.livewallpaper.setter.ThemeColors;
import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.stats.ActivationTracker;
import com.bramevik.livewallpaper.util.StoreUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Displays a list of recommended apps.
 */
public class WallpaperRecommendFragment extends Fragment {

    private ImageView imageView;
    private LinearLayout appsLayout;
    private int imageWidth;
    /**
     * Keeps a second icon download from starting while one is still running.
     */
    private DownloadIconsTask downloadTask;

    /**
     * The list from the last onAdsLoaded; row tags and progress positions index into it.
     */
    private List<AdItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wallpaper_recommend_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.imageView_wallpaper);
        appsLayout = (LinearLayout) view.findViewById(R.id.layout_apps);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Two-thirds of the screen width, for example 720 px on a 1080 px screen.
        imageWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.6666667f);
        layout.width = imageWidth;
        imageView.setLayoutParams(layout);
        // The app list gets the same LayoutParams object, so it matches the card's width.
        appsLayout.setLayoutParams(layout);

        // A two-stop gradient from top-left to bottom-right, using the first two entries of
        // ThemeColors.gradientColors.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                ThemeColors.gradientColors[0], ThemeColors.gradientColors[1]
        });
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        int radius = getResources().getDimensionPixelSize(R.dimen.round_corner_radius);
        // The eight values are x/y radius pairs for the four corners, so equal values round every
        // corner the same way.
        gradientDrawable.setCornerRadii(new float[] {
                radius, radius, radius, radius, radius, radius, radius, radius
        });
        imageView.setImageDrawable(gradientDrawable);

        // The promo row is shown while the list loads; onAdsLoaded clears it once a non-null list
        // arrives.
        addPromoItem();
        loadRecommendList();

        return view;
    }

    public void addPromoItem() {
        final Activity activity = getActivity();
        if (activity != null) {
            final Context context = activity.getApplicationContext();
            AppItemView view = new AppItemView(context);
            view.setTitle(getString(R.string.apus_launcher));
            view.setSummary(getString(R.string.recommend_message));
            view.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.apus_icon));
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String pkg = "com.apusapps.launcher";
                    ActivationTracker.recordClick(
                            getActivity(),
                            pkg,
                            ActivationTracker.TYPE_SHOW,
                            "0",
                            "market://details?id=com.apusapps.launcher&referrer=id%3D100109");
                    StoreUtil.openStoreOrUrl(context, "market://details?id=com.apusapps.launcher&referrer=id%3D100109",
                            "http://www.launcher-site.example");
                }
            });
            // When getActivity() is null nothing is added, and the page stays empty until a list
            // loads.
            appsLayout.addView(view);
        }

    }

    public void loadRecommendList() {
        final Activity activity = getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            AdLoader adLoader = new AdLoader(context, new AdLoader.AdLoadListener() {

                @Override
                public void onAdsLoaded(List<AdItem> itemList) {
                    if (itemList != null) {
                        items = itemList;
                        // Clears the promo row and any earlier rows, so child positions 0..n-1
                        // line up with item indexes.
                        appsLayout.removeAllViews();
                        addItems(itemList);

                        // If a download is already running for an earlier list, no new task is
                        // started for this one.
                        if (downloadTask == null
                                || downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
                            downloadTask = new DownloadIconsTask();
                            downloadTask.execute(items);
                        }
                    }
                }

                @Override
                public void onNoData() {

                }
            });
            adLoader.execute();
        }

    }

    private void addItems(List<AdItem> items) {
        final Activity activity = getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            final int len = items.size();
            for (int i = 0; i < len; i++) {
                AdItem item = items.get(i);
                AppItemView view = new AppItemView(getActivity());
                // The loop index is stored as the tag, and the click listener reads it back as the
                // index into items.
                view.setTag(i);
                view.setTitle(item.name);
                view.setSummary(item.info);
                view.setOnClickListener(new AppItemClickListener());

                // The icon file is named after packageName; isInsideDir rejects names such as
                // "../x" that resolve outside filesDir.
                File iconFile = new File(context.getFilesDir(), item.packageName);
                if (iconFile != null && isInsideDir(context.getFilesDir(), iconFile)
                        && iconFile.exists()) {
                    // Only cached icons are set here; DownloadIconsTask fills in the missing ones
                    // later.
                    view.setIcon(iconFile);
                }
                appsLayout.addView(view);
            }
        }
    }

    /**
     * Streams the URL into filesDir under appName. A download that fails partway is deleted, so
     * callers also check that the returned file exists.
     */
    private File downloadFile(Context context, String url, String appName) {
        HttpURLConnection con = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // Below API level 8 (FROYO), HTTP keep-alive is switched off for the whole process through
        // a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        File destFile = new File(context.getFilesDir(), appName);
        // Returns null when appName resolves outside filesDir, before any connection is made.
        if (!isInsideDir(context.getFilesDir(), destFile)) {
            return null;
        }
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            in = new BufferedInputStream(con.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(destFile), 8 * 1024);

            int data = -1;
            // Copies one byte at a time through 8 KB buffers until read returns -1 at the end of
            // the stream.
            while ((data = in.read()) != -1) {
                out.write(data);
            }
        } catch (Throwable e) {
            // Any Throwable, network failure included, deletes the partly written file; the File
            // object is still returned.
            destFile.delete();
        } finally {
            if (con != null) {
                con.disconnect();
            }

            // Closing the buffered stream flushes its remaining bytes to disk.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

        }

        // Returned whether or not the download worked, so only exists() shows success.
        return destFile;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "files2" from matching the base
            // "files/"; canonical paths resolve ".." and symlinks.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a path cannot be resolved, the file counts as outside the directory.
            return false;
        }
    }

    class DownloadIconsTask extends AsyncTask<List<AdItem>, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(List<AdItem>... params) {
            // Nothing is downloaded if the activity is gone or finishing, but the task still
            // returns true.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Context context = activity.getApplicationContext();
                // Only the first list passed to execute is used.
                final int len = params[0].size();
                AdItem item;

                for (int i = 0; i < len; i++) {
                    item = params[0].get(i);

                    File iconFile = new File(context.getFilesDir(), item.packageName);

                    // Icons already on disk are skipped; addItems has already set them.
                    if (iconFile != null && !iconFile.exists()) {
                        File destFile = downloadFile(context, item.icon, item.packageName);
                        if (destFile != null && destFile.exists()) {
                            // Publishes the item's index only when a file is on disk after the
                            // download.
                            publishProgress(i);
                        }
                    }
                }
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                Context context = activity.getApplicationContext();
                int position = values[0];
                // Skips positions that have no row in the current layout.
                if (position < appsLayout.getChildCount()) {
                    AppItemView view = (AppItemView) appsLayout.getChildAt(position);
                    AdItem item = items.get(position);
                    File iconFile = new File(context.getFilesDir(), item.packageName);
                    view.setIcon(iconFile);
                }

            }
        }

    }

    class AppItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (items != null && !items.isEmpty() && getActivity() != null) {
                Context context = getActivity().getApplicationContext();
                // The tag set in addItems gives the row's index in items.
                int position = (Integer) v.getTag();
                AdItem item = items.get(position);
                Config config = new Config(context);
                // The value from Config.buildStaticPageUrl is passed as the second argument to
                // openStoreOrUrl, in the position where the launcher entries pass a web address.
                String referrer = config.buildStaticPageUrl();
                StoreUtil.openStoreOrUrl(context, item.gpUrl, referrer);
                // The row position, written as a string, is recorded together with the package and
                // store URL.
                ActivationTracker.recordClick(
                        context,
                        item.packageName,
                        ActivationTracker.TYPE_SHOW,
                        String.valueOf(position),
                        item.gpUrl);
            }

        }

    }
}
