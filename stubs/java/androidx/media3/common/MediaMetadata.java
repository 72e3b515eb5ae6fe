/* Plain stand-in for androidx.media3 (not served here): media3's MediaMetadata (no fields are read). */
package androidx.media3.common;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new MediaMetadata();

    private MediaMetadata() {}
}
