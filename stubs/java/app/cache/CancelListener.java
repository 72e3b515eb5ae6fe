/*
 * Compile-only stand-in for Glide's util.LruCache (real jar not usable here), under the name
 * app/memory/ResourceLruCache uses: a size-bounded LRU map that reports evicted items.
 */
package app.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CancelListener<T, Y> {
    private final Map<T, Y> cache = new LinkedHashMap<>(100, 0.75f, true);
    /**
     * The limit is fixed in this stub, whereas Glide's LruCache can rescale its maximum size
     * through setSizeMultiplier, which this stub lacks.
     */
    private final long maxSize;
    private long currentSize;

    public CancelListener(long size) {
        this.maxSize = size;
    }

    protected int getSize(Y item) {
        return 1;
    }

    protected void onItemEvicted(T key, Y item) {
    }

    public synchronized long getCurrentSize() {
        return currentSize;
    }

    public synchronized Y get(T key) {
        return cache.get(key);
    }

    public synchronized Y put(T key, Y item) {
        int itemSize = getSize(item);
        if (itemSize >= maxSize) {
            onItemEvicted(key, item);
            return null;
        }
        if (item != null) currentSize += itemSize;
        Y old = cache.put(key, item);
        if (old != null) {
            currentSize -= getSize(old);
            if (!old.equals(item)) onItemEvicted(key, old);
        }
        trimToSize(maxSize);
        return old;
    }

    public synchronized Y remove(T key) {
        Y value = cache.remove(key);
        if (value != null) currentSize -= getSize(value);
        return value;
    }

    public void clearMemory() {
        trimToSize(0);
    }

    protected synchronized void trimToSize(long size) {
        Iterator<Map.Entry<T, Y>> it = cache.entrySet().iterator();
        while (currentSize > size && it.hasNext()) {
            Map.Entry<T, Y> last = it.next();
            Y toRemove = last.getValue();
            currentSize -= getSize(toRemove);
            it.remove();
            onItemEvicted(last.getKey(), toRemove);
        }
    }
}
