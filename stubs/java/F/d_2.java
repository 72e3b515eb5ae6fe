// compile-only stand-in for a library internal merged into the app; no job reaches it
package F;

public class d_2 extends Exception {
  public d_2(String message) {
    super(message);
  }

  public d_2(Throwable cause) {
    super(cause);
  }
}
