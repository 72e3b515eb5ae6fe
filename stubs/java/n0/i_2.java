// compile-only stand-in for a library internal merged into the app; no job reaches it
package n0;

import java.util.ArrayDeque;

public class i_2 {
  public final ArrayDeque b = new ArrayDeque();
}
