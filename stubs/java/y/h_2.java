// compile-only stand-in for a library internal merged into the app; no job reaches it
package y;

public interface h_2 {
  void b(i_2 outputBuffer);
}
