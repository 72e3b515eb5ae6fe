// compile-only stand-in for a library internal merged into the app; no job reaches it
package m0;

public class j_2 extends y.i_2 {
  public void e() {}
}
