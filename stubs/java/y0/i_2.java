// compile-only stand-in for a library internal merged into the app; no job reaches it
package y0;

public class i_2 {
  public int e;
  public r_2 f;
  public float[] d;
}
