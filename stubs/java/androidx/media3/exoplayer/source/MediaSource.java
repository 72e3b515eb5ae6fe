/* Plain stand-in for androidx.media3 (not served here): media3's MediaSource and MediaSource.Factory.
 * It renders nothing. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    MediaItem getMediaItem();
}
