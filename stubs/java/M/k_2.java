// compile-only stand-in for a library internal merged into the app; no job reaches it
package M;

import androidx.media3.common.TrackSelectionParameters;

public class k_2 extends TrackSelectionParameters {
  public k_2(j_2 builder) {}
}
