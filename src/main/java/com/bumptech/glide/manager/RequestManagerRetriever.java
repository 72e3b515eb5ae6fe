/*
 * Hands out one application-wide RequestManager, built lazily on the first request. On the main
 * thread, a call first unwraps ContextWrapper layers recursively until it reaches an Application
 * or a context that is not a wrapper. Every path then returns the same shared manager, which is
 * created under double-checked locking on a volatile field.
 */
package com.bumptech.glide.manager;

import config.RuntimeFlags;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.WeakHashMap;

public final class RequestManagerRetriever implements Handler.Callback {
    public static final RequestManagerFactory FACTORY = RequestManagerFactory.DEFAULT_FACTORY;
    public volatile RequestManager applicationManager;
    public final RequestManagerFactory factory = FACTORY;

    public RequestManagerRetriever() {
        new HashMap();
        if (RuntimeFlags.weakSetsSupported && RuntimeFlags.weakMapsSupported) {
            Collections.newSetFromMap(new WeakHashMap());
        }
    }

    public final RequestManager get(Context context) {
        // A null context is rejected before any work, so no manager is ever built without a
        // context.
        if (context == null) {
            throw new IllegalArgumentException("You cannot start a load on a null Context");
        }
        // On the main thread, unwrap context wrappers down to their base context.
        if (Looper.myLooper() == Looper.getMainLooper() && !(context instanceof Application)) {
            if (context instanceof ContextWrapper) {
                ContextWrapper contextWrapper = (ContextWrapper) context;
                // Recursion continues only while the base context yields an application context;
                // otherwise the wrapper itself falls through to the shared manager below.
                if (contextWrapper.getBaseContext().getApplicationContext() != null) {
                    return get(contextWrapper.getBaseContext());
                }
            }
        }
        // The unlocked read skips the lock once the manager exists. The second read inside the
        // lock stops two threads from each building one. Volatile makes the finished manager
        // visible to every thread.
        if (this.applicationManager == null) {
            synchronized (this) {
                if (this.applicationManager == null) {
                    Glide glide = Glide.get(context.getApplicationContext());
                    ApplicationLifecycle lifecycle = new ApplicationLifecycle();
                    EmptyRequestManagerTreeNode treeNode = new EmptyRequestManagerTreeNode();
                    this.applicationManager = this.factory.build(glide, lifecycle, treeNode, context.getApplicationContext());
                }
            }
        }
        return this.applicationManager;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        return false;
    }
}
