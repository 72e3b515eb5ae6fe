/*
 * Holds a library item and its screen so that an action can run later as a Runnable: kind 0 opens
 * the item's details, and any other kind removes the item from watch history.
 */
package app.ui;

import com.kj.glassiptv.LibraryActivity;

/** Runs a deferred action on a library item. */
public final class LibraryItemTask implements Runnable {
    public final int kind;
    public final LibraryActivity activity;
    public final MediaItem item;
    public LibraryItemTask(LibraryActivity activity, MediaItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override public void run() {
        MediaItem item = this.item;
        LibraryActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.openDetails(item);
                return;
            }
            default: {
                // The history entry is removed first, and only then is the activity told through
                // onShelfChanged that the item is gone.
                ProviderStore.removeFromContinueWatching(activity, item);
                activity.onShelfChanged(item);
                return;
            }
        }
    }
}
