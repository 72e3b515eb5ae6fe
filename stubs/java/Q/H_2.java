// compile-only stand-in for a library internal merged into the app; no job reaches it
package Q;

public interface H_2 {
  void a(media.ByteReader data, int length, int sampleDataPart);

  void b(long timeUs, int flags, int size, int offset, Object cryptoData);
}
