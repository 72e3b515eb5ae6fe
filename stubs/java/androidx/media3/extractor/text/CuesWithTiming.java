// compile-only stand-in for media3's CuesWithTiming (not served here); no job reaches it
package androidx.media3.extractor.text;

import com.google.common.collect.ImmutableList;

public class CuesWithTiming {
  public ImmutableList a;
  public long b;
  public long c;
}
