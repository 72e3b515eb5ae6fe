/*
 * Ties one logo load to the shared LogoCache: its key stays in the loading set until either
 * callback removes it, and the success path stores a bitmap in the LRU cache and runs the onLoaded
 * hook.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.util.HashSet;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.tasks.LogoCache;

/** Puts the loaded logo into the cache, or on failure marks its key as failed. */
public final class BitmapLoadTarget extends CustomTarget<Bitmap> {
    public final LogoCache entry;
    public final String key;

    public BitmapLoadTarget(LogoCache entry, int width, int height, String key) {
        super(width, height);
        this.entry = entry;
        this.key = key;
    }

    @Override
    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Bitmap bitmap = (Bitmap) resource;
        ((HashSet) entry.pending).remove(key);
        // An immutable ARGB_8888 copy is cached, not the delivered bitmap; if the copy is null
        // nothing is cached, but onLoaded still runs.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (copy != null) {
            ((LruCache) entry.cache).put(key, copy);
        }
        ((Runnable) entry.onLoaded).run();
    }

    @Override
    public final void onLoadFailed(Drawable placeholder) {
        ((HashSet) entry.pending).remove(key);
        ((HashSet) entry.failed).add(key);
    }

    /**
     * Left empty, so this callback changes neither the loading nor the failed set.
     */
    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }
}
