// compile-only stand-in for a library internal merged into the app; no job reaches it
package C;

public interface k_2 {
  void d(Object eventDispatcher);
}
