// compile-only stand-in for a library internal merged into the app; no job reaches it
package P;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

public class l_2 {
  public final CopyOnWriteArrayList a = new CopyOnWriteArrayList();
  public SurfaceTexture g;
  public Surface h;
}
