/*
 * Shows one wallpaper page as a rounded bitmap sized to two-thirds of the screen width and to the
 * height left between the settings title and bottom bars. newInstance stores a zero-based page
 * index in the arguments, and onCreate reads it back. onCreateView measures the target size before
 * it starts LoadImageTask on the thread pool, because the task reads imageWidth, imageHeight and
 * pageIndex. The task decodes and crops off the main thread, and onPostExecute hides the progress
 * bar and shows the result. onDestroy recycles the shown bitmap and cancels the task if it is
 * still running.
 */
package com.bramevik.livewallpaper.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bramevik.livewallpaper.setter.BitmapUtils;
import com.bramevik.livewallpaper.no1.R;

/**
 * Displays one wallpaper image with rounded corners.
 */
public class WallpaperImageFragment extends Fragment {

    /**
     * 用于加载主页面背景大图的Task
     */
    private LoadImageTask loadTask;
    /**
     * 图像显示宽度
     */
    private int imageWidth;
    /**
     * 图像显示高度
     */
    private int imageHeight;
    /**
     * 显示大图的ImageView
     */
    private ImageView imageView;
    /**
     * 图像实际数据的索引
     */
    private int pageIndex;

    /**
     * The bitmap on screen; it is set only in onPostExecute and recycled in onDestroy.
     */
    private Bitmap bitmap;

    private ProgressBar progressBar;

    /**
     * Put the num into the new created object fragment.
     */
    public static WallpaperImageFragment newInstance(int num) {
        WallpaperImageFragment fragment = new WallpaperImageFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // Turns the 1-based num into a 0-based index: num 1 stores 0 and num 3 stores 2.
        args.putInt("extra_wallpaper_data", num - 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageIndex = getArguments().getInt("extra_wallpaper_data");
        } else {
            // A fragment created without arguments shows page 0.
            pageIndex = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wallpaper_image_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.imageView_wallpaper);
        progressBar = (ProgressBar) view.findViewById(R.id.image_loading);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // 0.6666667f is two-thirds, so a 1080 px wide screen gives a 720 px image.
        imageWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.6666667f);
        layout.width = imageWidth;
        imageView.setLayoutParams(layout);

        // Leaves the space between the two bars: for example, a 1920 px screen with a 120 px title
        // and a 200 px bottom bar gives 1600 px.
        imageHeight = getResources().getDisplayMetrics().heightPixels
                - getResources().getDimensionPixelSize(R.dimen.Settings_title_height)
                - getResources().getDimensionPixelSize(R.dimen.Settings_bottom_height);

        // Started only after both sizes are set, because doInBackground reads them.
        loadTask = new LoadImageTask();
        // The thread pool lets several page fragments decode at the same time instead of waiting
        // in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Only a task in the RUNNING state is cancelled; cancel(true) also interrupts its thread.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    /**
     * 用于加载主页面背景大图的Task
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap b = null;
            // If the fragment is already detached, no decode happens and null is returned, so
            // onPostExecute shows nothing.
            Activity activity = getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                Bitmap src = BitmapUtils.decodeSampledResource(context, pageIndex, imageWidth,
                        imageHeight);
                if (src != null && !src.isRecycled()) {
                    // Cancelled after decoding: the source is freed and the method returns null
                    // instead of cropping.
                    if (isCancelled()) {
                        src.recycle();
                        src = null;
                    } else {
                        int cornerRadius = context.getResources().getDimensionPixelSize(
                                R.dimen.round_corner_radius);
                        // Crops to the display size with the shared corner radius, then frees the
                        // full decode.
                        b = BitmapUtils.cropRounded(src, imageWidth, imageHeight, cornerRadius);
                        src.recycle();
                        src = null;
                    }
                }
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Shows the image only if it exists, the task was not cancelled, it is not recycled
            // and the activity is present and not finishing; otherwise the progress bar stays
            // visible.
            if (result != null && !isCancelled() && !result.isRecycled() && getActivity() != null
                    && !getActivity().isFinishing()) {
                bitmap = result;
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }
        }

    }
}
