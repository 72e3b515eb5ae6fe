// compile-only stand-in for a library internal merged into the app; no job reaches it
package y0;

public class d_2 {
  public void d(boolean cancelled) {}
}
