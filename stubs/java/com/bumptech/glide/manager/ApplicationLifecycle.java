/*
 * Small stand-in for Glide's ApplicationLifecycle (real jar not usable here): the application
 * lifecycle is always started, so a new listener is started at once and never stopped.
 */
package com.bumptech.glide.manager;

public final class ApplicationLifecycle implements LifecycleSource {
    @Override
    public void addListener(LifecycleListener listener) {
        listener.onStart();
    }

    @Override
    public void removeListener(LifecycleListener listener) {
    }
}
