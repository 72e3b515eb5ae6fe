/*
 * Small stand-in for Glide's RequestManagerRetriever.RequestManagerFactory (real jar not usable
 * here), top-level in this package.
 */
package com.bumptech.glide.manager;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public interface RequestManagerFactory {
    RequestManagerFactory DEFAULT_FACTORY = RequestManager::new;

    RequestManager build(Glide glide, LifecycleSource lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context);
}
