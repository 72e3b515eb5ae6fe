// compile-only stand-in for a library internal merged into the app; no job reaches it
package buffers;

public class RequestHeader {
  public long timeUs;
  public long offsetUs;
}
