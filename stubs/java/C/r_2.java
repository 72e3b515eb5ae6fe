// compile-only stand-in for a library internal merged into the app; no job reaches it
package C;

public interface r_2 {
  void a();
}
