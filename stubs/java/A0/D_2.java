// compile-only stand-in for a library internal merged into the app; no job reaches it
package A0;

public class D_2 {
  public void G() {}
}
