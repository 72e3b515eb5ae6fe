/*
 * A connectivity monitor whose lifecycle callbacks all do nothing, so it never reports a network
 * change.
 */
package com.bumptech.glide.manager;

public final class NullConnectivityMonitor implements ConnectivityMonitor {
    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }
}
