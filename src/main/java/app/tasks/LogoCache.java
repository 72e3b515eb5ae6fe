/*
 * Channel logos for the guide grid: decoded bitmaps in a byte-bounded LRU cache, the addresses
 * whose load is queued or running (pending) and those that failed, a main-thread handler that the
 * grid posts the loads to, and the hook that redraws the grid when a logo arrives.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashSet;

public final class LogoCache {
    public final Context context;
    /** Glide loads start on the main thread, so the queued loads run there. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    public final HashSet<String> pending = new HashSet<>();
    public final HashSet<String> failed = new HashSet<>();
    public final Runnable onLoaded;

    public LogoCache(Context context, Runnable onLoaded) {
        this.context = context;
        this.onLoaded = onLoaded;
    }
}
