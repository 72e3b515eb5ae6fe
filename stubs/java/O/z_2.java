// compile-only stand-in for a library internal merged into the app; no job reaches it
package O;

public class z_2 {
  public long k;
  public long l;
}
