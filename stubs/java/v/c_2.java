// compile-only stand-in for a library internal merged into the app; no job reaches it
package v;

public interface c_2 {
  void accept(Object o);
}
