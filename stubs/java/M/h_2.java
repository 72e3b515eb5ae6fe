// compile-only stand-in for a library internal merged into the app; no job reaches it
package M;

public class h_2 {
  public h_2(int rendererIndex, androidx.media3.common.TrackGroup group, int trackIndex, k_2 parameters, int support) {}
}
