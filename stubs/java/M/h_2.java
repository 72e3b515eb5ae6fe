// compile-only stand-in for a library internal merged into the app; no job reaches it
package M;

public class h_2 {
  public h_2(int rendererIndex, s.Z_2 group, int trackIndex, k_2 parameters, int support) {}
}
