// compile-only stand-in for a library internal merged into the app; no job reaches it
package m0;

import com.google.common.collect.ImmutableList;

public class a_2 {
  public ImmutableList a;
  public long b;
  public long c;
}
