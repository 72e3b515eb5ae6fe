/*
 * Small stand-in for Glide's SizeReadyCallback (real jar not usable here).
 */
package com.bumptech.glide.request.target;

public interface SizeReadyCallback {
    void onSizeReady(int width, int height);
}
