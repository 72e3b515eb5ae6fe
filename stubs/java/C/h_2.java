// compile-only stand-in for a library internal merged into the app; no job reaches it
package C;

import java.util.HashSet;
import java.util.Set;

public class h_2 {
  public boolean j;
  public k_2 i;
  public Object h;
  public Owner k;

  public static class Owner {
    public final Set n = new HashSet();
  }
}
