/*
 * Connects one request manager's connectivity listener to the process-wide
 * SingletonConnectivityReceiver, following the lifecycle. onStart adds the listener to the
 * receiver's shared listener set and lets the receiver register if needed. onStop removes it and
 * unregisters the platform network callback once no listener remains. Both steps lock the
 * receiver, so the set and the isRegistered flag always change together.
 */
package com.bumptech.glide.manager;

import android.content.Context;
import android.net.ConnectivityManager;


import common.IntroDialog;

import com.bumptech.glide.util.GlideSuppliers;

public final class DefaultConnectivityMonitor implements ConnectivityMonitor {
    public final Context appContext;
    public final ConnectivityListener listener;

    public DefaultConnectivityMonitor(Context context, RequestManagerConnectivityListener listener) {
        // Only the application context is kept, so the monitor holds no reference to the caller's
        // activity context.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public final void onStart() {
        SingletonConnectivityReceiver receiver = SingletonConnectivityReceiver.get(this.appContext);
        ConnectivityListener listener = this.listener;
        synchronized (receiver) {
            receiver.listeners.add(listener);
            receiver.maybeRegisterReceiver();
        }
    }

    @Override
    public final void onStop() {
        SingletonConnectivityReceiver receiver = SingletonConnectivityReceiver.get(this.appContext);
        ConnectivityListener listener = this.listener;
        synchronized (receiver) {
            receiver.listeners.remove(listener);
            // The callback is unregistered only when it is registered and this removal emptied the
            // set, so other monitors sharing the receiver keep it alive.
            if (receiver.isRegistered) {
                if (receiver.listeners.isEmpty()) {
                    IntroDialog state = (IntroDialog) receiver.frameworkConnectivityMonitor;
                    ((ConnectivityManager) ((GlideSuppliers.GlideSupplier) state.provider).get()).unregisterNetworkCallback((ConnectivityNetworkCallback) state.callback);
                    receiver.isRegistered = false;
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
    }
}
