/*
 * Fans one load result out to several ResultCallbacks that are registered in
 * XtreamCatalog.pendingListeners under the replace flag.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Passes the result to every registered callback, after removing the callback list from
 * the pending map if it is still the registered one.
 */
public final class CompositeLoadCallback implements ResultCallback {
    public final boolean replace;
    public final List callbacks;

    public CompositeLoadCallback(boolean replace, ArrayList callbacks) {
        this.replace = replace;
        this.callbacks = callbacks;
    }

    @Override
    public final void onResult(Object payload, String name) {
        ChannelList result = (ChannelList) payload;
        HashMap pending = XtreamCatalog.pendingListeners;
        // Compared by identity: if a newer list has taken this key, that entry is left for its own
        // load.
        if (pending.get(replace) == callbacks) {
            pending.remove(replace);
        }
        // Because the loop runs over a copy, callbacks that change the original list during
        // delivery do not disturb it.
        Iterator it = new ArrayList(callbacks).iterator();
        while (it.hasNext()) {                      // iterate over a copy of the list
            ((ResultCallback) it.next()).onResult(result, name);
        }
    }
}
