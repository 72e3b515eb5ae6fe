// compile-only stand-in for a library internal merged into the app; no job reaches it
package C;

public class e_2 {
  public void d(Object eventDispatcher) {}
}
