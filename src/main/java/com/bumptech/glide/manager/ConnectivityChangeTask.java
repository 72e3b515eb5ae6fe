/*
 * A Runnable that ConnectivityNetworkCallback posts to the main thread to record a network change.
 * It notifies the listener only when the stored connected flag actually flips. Kind 0 carries the
 * callback and the new state; kind 1 wraps an AspectRatioFrameLayout.
 */
package com.bumptech.glide.manager;

import common.IntroDialog;

import com.bumptech.glide.util.Util;

import androidx.media3.ui.AspectRatioFrameLayout;

public final class ConnectivityChangeTask implements Runnable {
    // 0: delivers a connectivity change, 1: runs for an AspectRatioFrameLayout
    public final int kind;
    public boolean connected;
    public final Object target;

    public ConnectivityChangeTask(ConnectivityNetworkCallback target, boolean connected) {
        this.kind = 0;
        this.target = target;
        this.connected = connected;
    }

    public ConnectivityChangeTask(AspectRatioFrameLayout target) {
        this.kind = 1;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object target = this.target;
        switch (kind) {
            case 0: {
                ConnectivityNetworkCallback callback = (ConnectivityNetworkCallback) target;
                Util.assertMainThread();
                IntroDialog state = callback.state;
                boolean wasConnected = state.connected;
                boolean connected = this.connected;
                state.connected = connected;
                // Only a real change is reported. For example, two onAvailable events in a row set
                // connected to true twice but notify once, because the second task finds
                // wasConnected already true.
                if (wasConnected != connected) {
                    ((ConnectivityListener) state.listener).onConnectivityChanged(connected);
                }
                return;
            }
            default: {
                connected = false;
                ((AspectRatioFrameLayout) target).getClass();
                return;
            }
        }
    }
}
