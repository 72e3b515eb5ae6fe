/*
 * Small stand-in for Glide's HttpGlideUrlLoader (real jar not usable here): only its TIMEOUT option,
 * the connect and read timeout of image fetches in milliseconds (default 2500).
 */
package com.bumptech.glide.load.model.stream;

import com.bumptech.glide.load.Option;

public final class HttpGlideUrlLoader {
    public static final Option<Integer> TIMEOUT =
            Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    private HttpGlideUrlLoader() {
    }
}
