// compile-only stand-in for media3's MediaCodecUtil and its ScoreProvider (not served here); no job reaches it
package androidx.media3.exoplayer.mediacodec;

import androidx.media3.common.Format;

public final class MediaCodecUtil {
  public static String getAlternativeCodecMimeType(Format format) {
    return null;
  }

  public interface ScoreProvider {
    int getScore(Object o);
  }
}
