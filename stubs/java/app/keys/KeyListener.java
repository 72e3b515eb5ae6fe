/*
 * Compile-only stand-in for Glide's Key (real jar not usable here), under the name app/memory uses:
 * a cache key that can write itself into a digest.
 */
package app.keys;

import java.security.MessageDigest;

public interface KeyListener {
    void updateDiskCacheKey(MessageDigest messageDigest);
}
