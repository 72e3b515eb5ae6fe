// compile-only stand-in for a library internal merged into the app; no job reaches it
package M;

public class j_2 {
  public int v_3;

  public j_2(k_2 parameters) {}

  public j_2 a(int trackType) {
    return this;
  }

  public j_2 g(int flags) {
    return this;
  }
}
