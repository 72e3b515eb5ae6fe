// compile-only stand-in for a library internal merged into the app; no job reaches it
package L;

public class b_2 {
  public b_2(int flags) {}

  public static void c() {}
}
