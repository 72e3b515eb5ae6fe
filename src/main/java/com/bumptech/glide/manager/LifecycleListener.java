/*
 * Callbacks for the start, stop and destroy events of a lifecycle.
 */
package com.bumptech.glide.manager;

public interface LifecycleListener {
    void onDestroy();

    void onStart();

    void onStop();
}
