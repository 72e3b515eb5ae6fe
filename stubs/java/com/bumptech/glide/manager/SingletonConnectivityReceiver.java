/*
 * Small stand-in for Glide's SingletonConnectivityReceiver (real jar not usable here): one
 * process-wide network callback shared by every connectivity monitor; it registers once there is a
 * listener and fans changes out through ReceiverConnectivityListener.
 */
package com.bumptech.glide.manager;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bumptech.glide.util.GlideSuppliers;

import common.IntroDialog;

import java.util.HashSet;

public final class SingletonConnectivityReceiver {
    private static volatile SingletonConnectivityReceiver instance;

    /** The platform network watcher (FrameworkConnectivityMonitorPostApi24). */
    public final Object frameworkConnectivityMonitor;
    public final HashSet<ConnectivityListener> listeners = new HashSet<>();
    public boolean isRegistered;

    private SingletonConnectivityReceiver(final Context context) {
        GlideSuppliers.GlideSupplier<ConnectivityManager> connectivityManager = GlideSuppliers.memorize(
                () -> (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        frameworkConnectivityMonitor = new IntroDialog(connectivityManager, new ReceiverConnectivityListener(this));
    }

    public static SingletonConnectivityReceiver get(Context context) {
        if (instance == null) {
            synchronized (SingletonConnectivityReceiver.class) {
                if (instance == null) instance = new SingletonConnectivityReceiver(context.getApplicationContext());
            }
        }
        return instance;
    }

    public synchronized void register(ConnectivityListener listener) {
        listeners.add(listener);
        maybeRegisterReceiver();
    }

    public void maybeRegisterReceiver() {
        if (isRegistered || listeners.isEmpty()) return;
        isRegistered = ((IntroDialog) frameworkConnectivityMonitor).register();
    }
}
