/*
 * Lets lifecycle listeners be added to and removed from a source of lifecycle events.
 */
package com.bumptech.glide.manager;

public interface LifecycleSource {
    void addListener(LifecycleListener listener);

    void removeListener(LifecycleListener listener);
}
