// compile-only stand-in for a library internal merged into the app; no job reaches it
package s0;

public class f_2 {
  public float b;
  public float c;
  public int d;
  public int e;
  public float f;
  public float g;
  public int h;
  public float i;
  public int j;
}
