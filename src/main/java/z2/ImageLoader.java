/*
 * Loads bitmaps over HTTP on a pool of three daemon threads, caches them in memory by address, and
 * posts each result back to the main thread. Each ImageView is tagged with the address it last
 * asked for, so only a result that still matches that tag is shown. load touches the view
 * directly, so it belongs on the main thread.
 */
package z2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import fr.magasinsu.app.R;

/** Downloads pictures off the main thread into image views, with a memory cache by address. */
public class ImageLoader {

    /**
     * The budget is in kilobytes: an eighth of the heap, capped at 16 MB. With a 256 MB heap,
     * 32768 KB is capped to 16384 KB.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8 / 1024, 16 * 1024)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            // Entries are measured in kilobytes to match the budget's unit.
            return bitmap.getByteCount() / 1024;
        }
    };
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "image-loader");
            // Daemon threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Background results are posted here because views may only be changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void load(final String url, final ImageView view) {
        // The view remembers the address it waits for, so a late picture of an earlier call is
        // not put over the newer one.
        view.setTag(R.id.image_loader_url, url);
        Bitmap cached = url == null ? null : cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears the view so a recycled view does not show its previous picture while the new one
        // loads.
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed download or undecodable data shows nothing and caches nothing, so the
                // next load for that address tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // By now the view may have been asked for another address; in that case
                        // the picture stays in the cache but is not shown.
                        if (url.equals(view.getTag(R.id.image_loader_url))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read timeouts are each 15 seconds, so a stalled server ties up one
            // of the three threads for at most about that long per phase.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null when the data is not an image, which load treats like
                // a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any error is printed and reported as null, never thrown to the loading thread.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, so the connection is released after success or failure.
                connection.disconnect();
            }
        }
    }
}
