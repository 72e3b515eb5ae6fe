/*
 * Compile-only stand-in for Glide's internal StateVerifier (real jar not usable here), under the
 * name app/memory/DigestHasher uses.
 */
package app.pool;

public class HashBuffer {
    private volatile boolean isReleased;

    public void throwIfRecycled() {
        if (isReleased) throw new IllegalStateException("Already released");
    }

    public void setRecycled(boolean isRecycled) {
        this.isReleased = isRecycled;
    }
}
