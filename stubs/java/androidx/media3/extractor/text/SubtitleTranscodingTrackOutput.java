// compile-only stand-in for media3's SubtitleTranscodingTrackOutput (not served here); no job reaches it
package androidx.media3.extractor.text;

import androidx.media3.common.Format;

public class SubtitleTranscodingTrackOutput {
  public Q.H_2 a;
  public media.ByteReader d;
  public Format i;
}
