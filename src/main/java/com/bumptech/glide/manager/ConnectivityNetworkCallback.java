/*
 * Receives network availability from the platform ConnectivityManager on its callback thread. It
 * posts each event as a ConnectivityChangeTask to the main handler, where the shared state is read
 * and written.
 */
package com.bumptech.glide.manager;

import common.IntroDialog;

import com.bumptech.glide.util.Util;

import android.net.ConnectivityManager;
import android.net.Network;

public final class ConnectivityNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final IntroDialog state;

    public ConnectivityNetworkCallback(IntroDialog state) {
        this.state = state;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        // Posting instead of applying here keeps every state update on the main thread, which the
        // task asserts.
        ConnectivityChangeTask task = new ConnectivityChangeTask(this, true);
        Util.postOnUiThread(task);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        ConnectivityChangeTask task = new ConnectivityChangeTask(this, false);
        Util.postOnUiThread(task);
    }
}
