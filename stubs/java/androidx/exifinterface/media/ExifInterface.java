// compile-only stand-in for androidx's ExifInterface and its ExifAttribute (not served here); no job reaches it
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ExifInterface {
  public ByteOrder mExifByteOrder = ByteOrder.BIG_ENDIAN;

  public ExifInterface(InputStream inputStream) throws IOException {}

  public ExifAttribute getExifAttribute(String tag) {
    return null;
  }

  public static class ExifAttribute {
    public int getIntValue(ByteOrder byteOrder) {
      return 1;
    }
  }
}
