/*
 * Sizes UpdateCheckTask items by their byte count for the size-bounded CancelListener base and
 * passes each evicted item on to the cache held by its listener.
 */
package app.memory;

import app.cache.CancelListener;
import app.engine.DialogDismissListener;
import app.engine.UpdateCheckTask;
import app.keys.KeyListener;

/** In memory LRU cache. */
public final class ResourceLruCache extends CancelListener<KeyListener, UpdateCheckTask> {
  public EvictionListener listener;

  public ResourceLruCache(long size) {
    super(size);
  }

  @Override
  public int getSize(UpdateCheckTask item) {
    // A null item still counts as 1, so every entry adds to the total.
    return item == null ? 1 : item.getByteCount();
  }

  @Override
  public void onItemEvicted(KeyListener key, UpdateCheckTask item) {
    if (listener != null && item != null) {
      ((DialogDismissListener) listener).cache.evict(item, true);
    }
  }
}
