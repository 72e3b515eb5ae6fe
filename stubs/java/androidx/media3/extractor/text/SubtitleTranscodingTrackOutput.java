// compile-only stand-in for a library internal merged into the app; no job reaches it
package m0;

import androidx.media3.common.Format;

public class o_2 {
  public Q.H_2 a;
  public media.ByteReader d;
  public Format i;
}
