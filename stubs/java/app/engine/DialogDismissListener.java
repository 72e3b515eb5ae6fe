/*
 * Compile-only stand-in for Glide's Engine as a resource-removed listener (real jar not usable
 * here), under the name app/memory/ResourceLruCache uses: evicted resources go to its recycler.
 */
package app.engine;

import app.memory.EvictionListener;

public class DialogDismissListener implements EvictionListener {
    public final Recycler cache = new Recycler();

    /** Recycles resources that left the memory cache. */
    public static class Recycler {
        public synchronized void evict(UpdateCheckTask resource, boolean forceNextFrame) {
            resource.recycle();
        }
    }
}
