// compile-only stand-in for a library internal merged into the app; no job reaches it
package s0;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class c_2 {
  public String h;

  public void g(long timeUs, String regionId, List regionImageOutputs) {}

  public void i(long timeUs, boolean descendsPNode, String regionId, Map regionOutputs) {}

  public void h(long timeUs, Map globalStyles, Map regionMap, String regionId, Map regionOutputs) {}

  public void d(TreeSet out, boolean descendsPNode) {}
}
