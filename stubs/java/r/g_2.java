// compile-only stand-in for a library internal merged into the app; no job reaches it
package r;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class g_2 {
  public ByteOrder f = ByteOrder.BIG_ENDIAN;

  public g_2(InputStream inputStream) throws IOException {}

  public c_2 c(String tag) {
    return null;
  }
}
