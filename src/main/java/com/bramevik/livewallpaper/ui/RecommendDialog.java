/*
 * Shows a dialog whose banner is a rounded crop of a drawable and whose download button records a
 * click with ActivationTracker and then opens a store listing for a launcher package, with a web
 * address as the fallback, through StoreUtil. The constructor inflates the layout and wires both
 * the button and the close image to onClick before it builds the banner. The dialog owns the
 * cropped bitmap and recycles it in onDetachedFromWindow. Every click on either view ends by
 * dismissing the dialog through DeviceUtil.
 */
package com.bramevik.livewallpaper.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramevik.livewallpaper.setter.BitmapUtils;
import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.stats.ActivationTracker;
import com.bramevik.livewallpaper.util.DeviceUtil;
import com.bramevik.livewallpaper.util.StoreUtil;

/**
 * Dialog with a rounded banner that recommends downloading the launcher.
 */
public class RecommendDialog extends Dialog implements View.OnClickListener {

    private TextView mDownloadButton;
    private ImageView mBanner;
    private ImageView mFinish;

    /**
     * Rounded copy of the banner drawable, created in loadBanner and recycled once the dialog
     * leaves the window.
     */
    private Bitmap mBannerBitmap;

    public RecommendDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.recommend_dialog);
        // Requests a window format with 8 bits per channel, alpha included, for the banner's
        // rounded corners.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        mDownloadButton = (TextView) findViewById(R.id.btn_download);
        mDownloadButton.setOnClickListener(this);
        mBanner = (ImageView) findViewById(R.id.image_banner);
        mFinish = (ImageView) findViewById(R.id.image_finish);
        mFinish.setOnClickListener(this);
        loadBanner();
    }

    private void loadBanner() {
        Context context = getContext();
        // The decode may return null; it goes to cropRounded unchecked, and the null case is
        // handled after the crop.
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.banner);
        mBannerBitmap = BitmapUtils.cropRounded(
                src,
                context.getResources().getDimensionPixelSize(R.dimen.dialog_width),
                context.getResources().getDimensionPixelSize(R.dimen.dwonload_banner_height),
                context.getResources().getDimensionPixelSize(R.dimen.round_corner_radius));
        // The full-size decode is only needed for the crop call, so it is released straight after,
        // and only mBannerBitmap is kept.
        if (src != null && !src.isRecycled()) {
            src.recycle();
        }

        // When the crop gave null or a recycled bitmap, the uncropped drawable is shown instead,
        // so the banner is never left empty.
        if (mBannerBitmap != null && !mBannerBitmap.isRecycled()) {
            mBanner.setImageBitmap(mBannerBitmap);
        } else {
            mBanner.setImageResource(R.drawable.banner);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBannerBitmap != null && !mBannerBitmap.isRecycled()) {
            mBannerBitmap.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the download button logs and opens the store; the close image falls to default
            // and just dismisses.
            case R.id.btn_download: {
                String pkg = "com.apusapps.launcher";
                ActivationTracker.recordClick(
                        getContext(),
                        pkg,
                        ActivationTracker.TYPE_CLICK,
                        "0",
                        "market://details?id=com.apusapps.launcher&referrer=id%3D100109");
                StoreUtil.openStoreOrUrl(getContext(), "market://details?id=com.apusapps.launcher&referrer=id%3D100109", "http://www.launcher-site.example");
            }
                break;
            default:
                break;
        }

        // Reached after both the download case and the default case, so either view closes the
        // dialog.
        DeviceUtil.dismissDialogSafely(this);
    }

}
