/*
 * Small stand-in for Glide's ConnectivityMonitor.ConnectivityListener (real jar not usable here),
 * under the top-level name the app's manager classes use.
 */
package com.bumptech.glide.manager;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
}
