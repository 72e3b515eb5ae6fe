/* Plain stand-in for androidx.media3 (not served here): media3's VideoFrameMetadataListener. The stand-in
 * renders nothing, so no frame is ever reported to it. */
package androidx.media3.exoplayer.video;

import android.media.MediaFormat;

import androidx.media3.common.Format;

public interface VideoFrameMetadataListener {
    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
