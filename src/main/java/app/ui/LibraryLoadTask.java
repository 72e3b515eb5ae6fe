/*
 * Moves a library merge from a worker thread to the main thread through the shared XtreamCatalog
 * state. A stale generation still reaches the callback but is kept out of cachedResults and
 * lastGroups, which are both keyed by flag.
 */
package app.ui;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Library loading step. Mode 0 runs on the main thread: it stores the result if it still
 * belongs to the current generation and hands it to the callback. Mode 1 runs in the
 * background: it merges the lists, labels the result and posts mode 0 to the main thread.
 */
public final class LibraryLoadTask implements Runnable {

    /**
     * Set by the constructor used: 0 delivers, any other value merges.
     */
    public final int mode;

    /**
     * Boolean key under which XtreamCatalog caches the result and remembers its source lists.
     */
    public final boolean flag;
    /**
     * Holds the library label in mode 1; in mode 0 it carries the error text, or null on success,
     * to the callback.
     */
    public final String name;
    /**
     * Snapshot of XtreamCatalog.generation, compared on delivery to spot a superseded load.
     */
    public final int generation;
    public final ResultCallback callback;

    public final ArrayList list;
    public final Object payload;

    /** mode 0: deliver the result. */
    public LibraryLoadTask(ChannelList payload, int generation, boolean flag, ArrayList list, CompositeLoadCallback callback, String name) {
        mode = 0;
        this.payload = payload;
        this.generation = generation;
        this.flag = flag;
        this.list = list;
        this.callback = callback;
        this.name = name;
    }

    /** mode 1: merge the lists. */
    public LibraryLoadTask(ArrayList list, ArrayList payload, String name, int generation, boolean flag, CompositeLoadCallback callback) {
        mode = 1;
        this.list = list;
        this.payload = payload;
        this.name = name;
        this.generation = generation;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ChannelList payload = (ChannelList) this.payload;
                // A failed merge or an older generation is not cached, for example a task built at
                // generation 3 and delivered after it became 4; the callback still runs in both
                // cases and may receive a null list.
                if (payload != null && generation == XtreamCatalog.generation) {
                    HashMap cachedResults = XtreamCatalog.cachedResults;
                    cachedResults.put(flag, payload);
                    XtreamCatalog.lastGroups.put(flag, list);
                }
                callback.onResult(payload, name);
                return;
            }
            default: {
                // The input list is carried on to mode 0 so it can be recorded in lastGroups
                // beside the merged result.
                ArrayList list = this.list;
                ArrayList payload = (ArrayList) this.payload;
                String name = this.name;
                String error;
                ChannelList result;
                try {
                    result = XtreamCatalog.mergeGroups(list, payload);
                    result.label = name;
                    error = null;
                } catch (OutOfMemoryError oom) {
                    result = null;
                    error = "the libraries together are too large for this device's memory";
                }
                Handler mainHandler = XtreamCatalog.mainHandler;
                // The error text travels in the name slot of the mode-0 constructor, because the
                // label is already set on the result itself.
                mainHandler.post(new LibraryLoadTask(result, generation, flag, list, (CompositeLoadCallback) callback, error));
                return;
            }
        }
    }
}
