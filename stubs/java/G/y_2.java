// compile-only stand-in for a library internal merged into the app; no job reaches it
package G;

public interface y_2 {
  int a(Object o);
}
