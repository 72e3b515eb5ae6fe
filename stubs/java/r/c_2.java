// compile-only stand-in for a library internal merged into the app; no job reaches it
package r;

import java.nio.ByteOrder;

public class c_2 {
  public int e(ByteOrder byteOrder) {
    return 1;
  }
}
