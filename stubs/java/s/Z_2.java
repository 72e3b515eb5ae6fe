// compile-only stand-in for a library internal merged into the app; no job reaches it
package s;

public class Z_2 {
  public int a;
  public int c;
}
