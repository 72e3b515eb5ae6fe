// compile-only stand-in for a library internal merged into the app; no job reaches it
package z;

public class f_2 {
  public int g;
  public int e;
}
