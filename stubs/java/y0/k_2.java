// compile-only stand-in for a library internal merged into the app; no job reaches it
package y0;

public class k_2 {
  public r_2 x;

  public int b() {
    return 0;
  }
}
