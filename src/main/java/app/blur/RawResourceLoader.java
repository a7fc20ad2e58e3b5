package app.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import app.wallpaper.core.RefreshEvent;
import app.wallpaper.core.blur.WallpaperRenderer;
import com.bramevik.livewallpaper.setter.BitmapUtils;
import com.bramevik.livewallpaper.util.BlurUtil;
import com.bramevik.livewallpaper.util.DeviceUtil;

import de.greenrobot.event.EventBus;

/**
 * Loads the wallpaper image for an index from the app's raw resources, together with its blurred
 * copy, into a WallpaperRenderer.
 */
public class RawResourceLoader extends AsyncImageLoader {

	/** The same blur as the Canvas engine: radius 5 on a half-size copy. */
	private static final float BLUR_RADIUS = 5f;
	private static final float BLUR_SCALE = 0.5f;

	private final Context context;
	private final WallpaperRenderer renderer;

	public RawResourceLoader(Context context, WallpaperRenderer renderer, Scheduler scheduler) {
		super(scheduler);
		this.context = context;
		this.renderer = renderer;
	}

	/**
	 * Decodes the centre region with the aspect of twice the screen width by the screen height,
	 * sampled down towards that size, and blurs it. The hand-over gives both images to the
	 * renderer and then posts RefreshEvent. An unreadable image gives null.
	 */
	@Override
	protected Runnable load(int index) {
		int resId = BitmapUtils.getResourceIdAt(context, index);
		RotatedRegionDecoder decoder = RotatedRegionDecoder.create(context.getResources().openRawResource(resId), 0);
		if (decoder == null) {
			return null;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int reqWidth = metrics.widthPixels * 2;
		int reqHeight = metrics.heightPixels;
		// Crop the wider side so the image keeps the screen's two-page aspect.
		Point size = DeviceUtil.fitDimensions(decoder.getWidth(), decoder.getHeight(), reqWidth, reqHeight);
		int width = size.x;
		int height = size.y;
		int left = (decoder.getWidth() - width) / 2;
		int top = (decoder.getHeight() - height) / 2;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = BitmapUtils.calculateInSampleSize(width, height, reqWidth, reqHeight);
		final Bitmap clear = decoder.decodeRegion(new Rect(left, top, left + width, top + height), options);
		decoder.close();
		final Bitmap blurred = BlurUtil.blurBitmapScaled(context, clear, BLUR_RADIUS, BLUR_SCALE);

		return new Runnable() {
			@Override
			public void run() {
				renderer.setImages(clear, blurred);
				EventBus.getDefault().post(new RefreshEvent());
			}
		};
	}
}
