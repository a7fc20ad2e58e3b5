/*
 * Stands in for the Android device that hosts the app: Robolectric plays the system. It starts the
 * stand-in server, launches MainActivity from the launcher, binds BrameVikService and attaches a
 * wallpaper engine, saves a picture of each page under target/screens/, then chooses the second
 * picture with the bottom button and reports what the running engine shows.
 * Run: mvn test -Dtest=DeviceHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bramevik.livewallpaper.BrameVikService;
import com.bramevik.livewallpaper.EngineHost;
import com.bramevik.livewallpaper.MainActivity;
import com.bramevik.livewallpaper.no1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DeviceHost {

    @Test
    public void startApp() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.configuredPort());
        File dir = new File("target/screens");
        dir.mkdirs();
        try {
            WallpaperService.Engine engine = EngineHost.attach(Robolectric.setupService(BrameVikService.class), false);
            engine.onVisibilityChanged(true);
            System.out.println("wallpaper engine running: " + engine.getClass().getSimpleName());

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i, false);
                settle(2000);
                save(activity.getWindow().getDecorView(), new File(dir, "page-" + (i + 1) + ".png"));
            }

            pager.setCurrentItem(1, false);
            activity.findViewById(R.id.btn_set_wallpaper).performClick();
            settle(2000);
            Object renderer = field(engine, "renderer");
            Bitmap shown = (Bitmap) field(renderer, "clearBitmap");
            save(shown, new File(dir, "wallpaper-engine.png"));
            System.out.println("chose picture 2; the engine shows " + shown.getWidth() + "x" + shown.getHeight()
                    + ", colour #" + Integer.toHexString(shown.getPixel(1, 1)));
            System.out.println("started by the app: " + shadowOf(activity.getApplication()).getNextStartedActivity());
            engine.onDestroy();
        } finally {
            server.stop();
        }
        System.out.println("pictures in " + dir.getAbsolutePath());
    }

    /** Lets background work finish for ms of real time, running the main looper. */
    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Under Robolectric the main looper runs posted tasks only when it is idled like this,
            // unlike a device, where it runs them as they arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void save(View root, File file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, file);
    }

    private static void save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
