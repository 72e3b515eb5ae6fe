// compile-only stand-in for a library internal merged into the app; no job reaches it
package R0;

import java.util.List;

public final class a_2 {
  public static byte[] j(long durationUs, List cues) {
    return new byte[0];
  }
}
