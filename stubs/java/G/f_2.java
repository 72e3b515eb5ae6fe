// compile-only stand-in for a library internal merged into the app; no job reaches it
package G;

public class f_2 {
  public final Object a = new Object();
  public boolean m;
  public long l;
  public IllegalStateException n;

  public void a() {}
}
