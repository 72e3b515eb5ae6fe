/*
 * Small working stand-in for Glide's RequestManager (real jar not usable here): starts, tracks,
 * restarts and clears the requests of the app's one manager, following its lifecycle.
 */
package com.bumptech.glide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.bumptech.glide.manager.DefaultConnectivityMonitor;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.LifecycleListenerSet;
import com.bumptech.glide.manager.LifecycleSource;
import com.bumptech.glide.manager.NullConnectivityMonitor;
import com.bumptech.glide.manager.RequestManagerConnectivityListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.manager.RequestTracker;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.util.Util;

import java.io.File;

public class RequestManager implements LifecycleListener {
    protected final Glide glide;
    protected final Context context;
    final LifecycleSource lifecycle;
    private final RequestManagerTreeNode treeNode;
    private final RequestTracker requestTracker = new RequestTracker();
    private final LifecycleListenerSet targetTracker = new LifecycleListenerSet();
    private final ConnectivityMonitor connectivityMonitor;

    public RequestManager(Glide glide, LifecycleSource lifecycle, RequestManagerTreeNode treeNode, Context context) {
        this.glide = glide;
        this.lifecycle = lifecycle;
        this.treeNode = treeNode;
        this.context = context;
        // Failed loads restart when the network comes back, if the app may watch the network.
        boolean mayWatch = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
        connectivityMonitor = mayWatch
                ? new DefaultConnectivityMonitor(context, new RequestManagerConnectivityListener(requestTracker))
                : new NullConnectivityMonitor();
        if (Util.isOnBackgroundThread()) {
            Util.postOnUiThread(() -> lifecycle.addListener(this));
        } else {
            lifecycle.addListener(this);
        }
        // Unlike Glide, this constructor does not register the manager with the Glide instance, so
        // Glide cannot reach it through its list of managers.
        lifecycle.addListener(connectivityMonitor);
    }

    public RequestBuilder<Drawable> load(String string) {
        return asDrawable().load(string);
    }

    public RequestBuilder<Drawable> load(Uri uri) {
        return asDrawable().load(uri);
    }

    public RequestBuilder<Drawable> load(File file) {
        return asDrawable().load(file);
    }

    public RequestBuilder<Drawable> load(Object model) {
        return asDrawable().load(model);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return as(Bitmap.class);
    }

    public RequestBuilder<Drawable> asDrawable() {
        return as(Drawable.class);
    }

    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new RequestBuilder<>(glide, this, resourceClass, context);
    }

    /** Cancels the view's load; the view shows its placeholder (none: no drawable). */
    public void clear(View view) {
        Request request = ViewTarget.getRequestOf(view);
        if (request != null) {
            ViewTarget.setRequestOf(view, null);
            requestTracker.clearAndRemove(request);
        }
    }

    public void clear(Target<?> target) {
        if (target == null) return;
        Request request = target.getRequest();
        targetTracker.targets.remove(target);
        if (request != null) {
            target.setRequest(null);
            requestTracker.clearAndRemove(request);
        }
    }

    void track(Target<?> target, Request request) {
        targetTracker.targets.add(target);
        requestTracker.runRequest(request);
    }

    public synchronized boolean isPaused() {
        return requestTracker.isPaused();
    }

    public synchronized void pauseRequests() {
        requestTracker.pauseRequests();
    }

    public synchronized void resumeRequests() {
        requestTracker.resumeRequests();
    }

    @Override
    public synchronized void onStart() {
        resumeRequests();
        targetTracker.onStart();
    }

    @Override
    public synchronized void onStop() {
        pauseRequests();
        targetTracker.onStop();
    }

    @Override
    public synchronized void onDestroy() {
        targetTracker.onDestroy();
        // Glide runs clear(target) on each tracked target and also unregisters the manager from
        // Glide here; this stub clears the requests directly, so targets keep their cleared
        // requests, and it never unregisters.
        requestTracker.clearRequests();
        targetTracker.targets.clear();
        lifecycle.removeListener(this);
        lifecycle.removeListener(connectivityMonitor);
    }

    @Override
    public String toString() {
        return super.toString() + "{tracker=" + requestTracker + ", treeNode=" + treeNode + "}";
    }
}
