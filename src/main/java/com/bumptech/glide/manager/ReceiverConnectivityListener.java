/*
 * Fans one connectivity change out, on the main thread, to every listener registered with the
 * owning SingletonConnectivityReceiver.
 */
package com.bumptech.glide.manager;

import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

public final class ReceiverConnectivityListener implements ConnectivityListener {
    public final SingletonConnectivityReceiver owner;

    public ReceiverConnectivityListener(SingletonConnectivityReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        Util.assertMainThread();
        ArrayList listenersCopy = null;
        synchronized (this.owner) {
            // The set is copied under the owner's lock, so listeners may add or remove themselves
            // during the callbacks below without modifying the set being iterated.
            listenersCopy = new ArrayList(this.owner.listeners);
        }
        Iterator it = listenersCopy.iterator();
        while (it.hasNext()) {
            ConnectivityListener next = (ConnectivityListener) it.next();
            next.onConnectivityChanged(isConnected);
        }
    }
}
