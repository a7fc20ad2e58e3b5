package com.bramevik.livewallpaper.stats;

import android.content.Context;

import com.bramevik.livewallpaper.net.HttpPoster;
import com.bramevik.livewallpaper.setter.Config;
import com.bramevik.livewallpaper.util.UrlParams;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends activation and click records to the stats server, one at a time on a background thread.
 */
public class ActivationTracker {

    /** A click on a download button. */
    public static final int TYPE_CLICK = 1;
    /** A click on an entry of the recommend list. */
    public static final int TYPE_SHOW = 2;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ActivationTracker");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Records that the wallpaper is active. */
    public static void activate(Context context) {
        send(context, "event=activate");
    }

    /** Records a click on the entry for pkg at position, which opens url. */
    public static void recordClick(Context context, String pkg, int type, String position, String url) {
        StringBuilder sb = new StringBuilder("event=click");
        UrlParams.append(sb, "pkg", pkg);
        UrlParams.append(sb, "type", String.valueOf(type));
        UrlParams.append(sb, "position", position);
        UrlParams.append(sb, "url", url);
        send(context, sb.toString());
    }

    private static void send(Context context, final String eventParams) {
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String body = UrlParams.buildEncodedParams(appContext) + "&" + eventParams;
                    new HttpPoster().postData(new Config(appContext).buildRtUrl(), body.getBytes("UTF-8"),
                            new ByteArrayOutputStream());
                } catch (Exception e) {
                }
            }
        });
    }
}
