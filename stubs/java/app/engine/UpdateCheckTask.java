/*
 * Compile-only stand-in for Glide's engine Resource (real jar not usable here), under the name
 * app/memory/ResourceLruCache uses: a held resource and its size in bytes.
 */
package app.engine;

public interface UpdateCheckTask {
    int getByteCount();

    void recycle();
}
