// compile-only stand-in for media3's CueEncoder (not served here); no job reaches it
package androidx.media3.extractor.text;

import java.util.List;

public final class CueEncoder {
  public static byte[] encode(long durationUs, List cues) {
    return new byte[0];
  }
}
