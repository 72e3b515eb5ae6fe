// compile-only stand-in for a library internal merged into the app; no job reaches it
package Q;

public class u_2 {
  public int e;
  public long j;
}
