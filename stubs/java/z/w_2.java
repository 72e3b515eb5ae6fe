// compile-only stand-in for a library internal merged into the app; no job reaches it
package z;

import androidx.media3.common.MediaMetadata;

public class w_2 {
  public Impl a;

  public static final class Impl {
    public MediaMetadata U;

    public void Y(Object videoOutput) {}
  }
}
