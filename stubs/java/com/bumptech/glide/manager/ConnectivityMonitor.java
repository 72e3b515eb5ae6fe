/*
 * Small stand-in for Glide's ConnectivityMonitor (real jar not usable here): a lifecycle-bound
 * watcher of the network.
 */
package com.bumptech.glide.manager;

public interface ConnectivityMonitor extends LifecycleListener {
}
