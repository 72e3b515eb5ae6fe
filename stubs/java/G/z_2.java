// compile-only stand-in for a library internal merged into the app; no job reaches it
package G;

import androidx.media3.common.Format;

public final class z_2 {
  public static String b(Format format) {
    return null;
  }
}
