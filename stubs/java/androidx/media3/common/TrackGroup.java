// compile-only stand-in for media3's TrackGroup (not served here); no job reaches it
package androidx.media3.common;

public class TrackGroup {
  public int a;
  public int c;
}
