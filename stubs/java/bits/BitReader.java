// compile-only stand-in for a library internal merged into the app; no job reaches it
package bits;

public class BitReader {
  public void reset(byte[] data, int limit) {}

  public void skipBits(int numBits) {}

  public int readBits(int numBits) {
    return 0;
  }
}
