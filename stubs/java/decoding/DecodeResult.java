// compile-only stand-in for a library internal merged into the app; no job reaches it
package decoding;

public class DecodeResult {
  public DecodeResult(StreamEntry... entries) {}
}
