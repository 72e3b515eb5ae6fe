/*
 * Forwards each lifecycle event to every registered LifecycleObserver. It iterates over a snapshot
 * of the set, so observers may register or unregister during a callback.
 */
package com.bumptech.glide.manager;

import target.LifecycleObserver;

import util.ThreadUtil;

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
        for (LifecycleObserver next : (ArrayList<LifecycleObserver>) ThreadUtil.snapshot(this.targets)) {
            next.onDestroy();
        }
    }

    @Override
    public final void onStart() {
        for (LifecycleObserver next : (ArrayList<LifecycleObserver>) ThreadUtil.snapshot(this.targets)) {
            next.onStart();
        }
    }

    @Override
    public final void onStop() {
        for (LifecycleObserver next : (ArrayList<LifecycleObserver>) ThreadUtil.snapshot(this.targets)) {
            next.onStop();
        }
    }
}
