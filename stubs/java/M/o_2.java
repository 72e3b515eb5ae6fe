// compile-only stand-in for a library internal merged into the app; no job reaches it
package M;

import com.google.common.collect.ImmutableList;

public interface o_2 {
  ImmutableList e(int rendererIndex, androidx.media3.common.TrackGroup group, int[] formatSupport);
}
