// compile-only stand-in for a library internal merged into the app; no job reaches it
package m0;

import java.util.ArrayList;
import java.util.List;

public class h_2 {
  public final List d = new ArrayList();
  public long k;

  public void b(g_2 sample) {}
}
