// compile-only stand-in for a library internal merged into the app; no job reaches it
package m0;

import java.util.List;

public interface d_2 {
  int B();

  int h(long timeUs);

  List n(long timeUs);

  long t(int index);
}
