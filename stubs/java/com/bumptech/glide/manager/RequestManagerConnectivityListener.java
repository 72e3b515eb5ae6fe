/*
 * Small stand-in for Glide's RequestManager.RequestManagerConnectivityListener (real jar not
 * usable here): when the network comes back, the manager's unfinished loads restart.
 */
package com.bumptech.glide.manager;

public final class RequestManagerConnectivityListener implements ConnectivityListener {
    private final RequestTracker requestTracker;

    public RequestManagerConnectivityListener(RequestTracker requestTracker) {
        this.requestTracker = requestTracker;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            synchronized (this) {
                requestTracker.restartRequests();
            }
        }
    }
}
