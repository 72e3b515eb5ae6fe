// compile-only stand-in for a library internal merged into the app; no job reaches it
package m0;

public class g_2 {
  public g_2(long timeUs, byte[] data) {}
}
