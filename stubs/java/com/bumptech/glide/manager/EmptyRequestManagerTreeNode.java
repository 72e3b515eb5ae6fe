/*
 * Small stand-in for Glide's EmptyRequestManagerTreeNode (real jar not usable here): the
 * application manager has no descendants.
 */
package com.bumptech.glide.manager;

import com.bumptech.glide.RequestManager;

import java.util.Collections;
import java.util.Set;

public final class EmptyRequestManagerTreeNode implements RequestManagerTreeNode {
    @Override
    public Set<RequestManager> getDescendants() {
        return Collections.emptySet();
    }
}
