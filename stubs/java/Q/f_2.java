// compile-only stand-in for a library internal merged into the app; no job reaches it
package Q;

public interface f_2 {
  long d(long timeUs);
}
