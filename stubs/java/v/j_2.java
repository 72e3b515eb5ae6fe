// compile-only stand-in for a library internal merged into the app; no job reaches it
package v;

public interface j_2 {
  void g(Object listener);
}
