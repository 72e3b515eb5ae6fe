/*
 * Small stand-in for Glide's Request (real jar not usable here): one load into one target.
 */
package com.bumptech.glide.request;

public interface Request {
    void begin();

    void clear();

    void pause();

    boolean isRunning();

    boolean isComplete();

    boolean isCleared();

    boolean isAnyResourceSet();

    boolean isEquivalentTo(Request other);
}
