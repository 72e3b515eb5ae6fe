/*
 * Forwards each lifecycle event to every registered LifecycleObserver. It iterates over a snapshot
 * of the set, so observers may register or unregister during a callback.
 */
package com.bumptech.glide.manager;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleListenerSet implements LifecycleListener {
    /**
     * The set is weakly keyed, so an observer that is no longer referenced elsewhere drops out
     * without being removed.
     */
    public final Set targets = Collections.newSetFromMap(new WeakHashMap());

    @Override
    public final void onDestroy() {
        for (Target next : (ArrayList<Target>) Util.getSnapshot(this.targets)) {
            next.onDestroy();
        }
    }

    @Override
    public final void onStart() {
        for (Target next : (ArrayList<Target>) Util.getSnapshot(this.targets)) {
            next.onStart();
        }
    }

    @Override
    public final void onStop() {
        for (Target next : (ArrayList<Target>) Util.getSnapshot(this.targets)) {
            next.onStop();
        }
    }
}
