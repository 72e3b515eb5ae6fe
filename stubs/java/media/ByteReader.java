// compile-only stand-in for a library internal merged into the app; no job reaches it
package media;

public class ByteReader {
  public void reset(byte[] data, int limit) {}

  public void skipBytes(int bytes) {}

  public int readUnsignedByte() {
    return 0;
  }

  public int readUnsignedShort() {
    return 0;
  }

  public long readUnsignedInt() {
    return 0L;
  }

  public void readBytes(byte[] buffer, int offset, int length) {}
}
