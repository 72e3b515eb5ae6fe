// compile-only stand-in for a library internal merged into the app; no job reaches it
package A;

import androidx.media3.common.Format;

public class r_2 {
  public Object i;
  public int h;
  public Object j;

  public r_2(Format format, int selectionReason, String sessionId) {
    i = format;
    h = selectionReason;
    j = sessionId;
  }
}
