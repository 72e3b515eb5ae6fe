// compile-only stand-in for a library internal merged into the app; no job reaches it
package G;

import androidx.media3.common.Format;

public class n_2 {
  public String b;

  public boolean c(Format format, boolean checkPerformance) {
    return false;
  }
}
