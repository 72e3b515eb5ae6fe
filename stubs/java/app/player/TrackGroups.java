// compile-only stand-in for a library internal merged into the app; no job reaches it
package app.player;

import java.util.ArrayList;
import java.util.List;

public class TrackGroups {
  public final List b = new ArrayList();
}
