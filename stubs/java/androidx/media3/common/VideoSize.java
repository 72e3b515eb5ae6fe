/* Plain stand-in for androidx.media3 (not served here): media3's VideoSize. The stand-in renders
 * nothing, so it never reports one. */
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
