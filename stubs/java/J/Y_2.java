// compile-only stand-in for a library internal merged into the app; no job reaches it
package J;

public class Y_2 {
  public C.r_2 b;
}
