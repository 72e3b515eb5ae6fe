// compile-only stand-in for a library internal merged into the app; no job reaches it
package M;

import com.google.common.collect.ImmutableList;

public interface o_2 {
  ImmutableList e(int rendererIndex, s.Z_2 group, int[] formatSupport);
}
