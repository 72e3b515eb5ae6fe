// compile-only stand-in for media3's MediaCodecInfo (not served here); no job reaches it
package androidx.media3.exoplayer.mediacodec;

import androidx.media3.common.Format;

public class MediaCodecInfo {
  public String mimeType;

  public boolean isCodecProfileAndLevelSupported(Format format, boolean checkPerformanceCapabilities) {
    return false;
  }
}
