/* Plain stand-in for androidx.media3 (not served here): media3's Timeline, reduced to its window count.
 * It renders nothing. */
package androidx.media3.common;

public abstract class Timeline {
    public static final Timeline EMPTY = new Timeline() {
        @Override public int getWindowCount() { return 0; }
    };

    public abstract int getWindowCount();

    public final boolean isEmpty() { return getWindowCount() == 0; }
}
