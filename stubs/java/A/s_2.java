// compile-only stand-in for a library internal merged into the app; no job reaches it
package A;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;

import java.util.HashMap;

public class s_2 {
  public Sessions b;
  public final HashMap g = new HashMap();
  public final HashMap h = new HashMap();
  public int k;
  public PlaybackException n;
  public r_2 o;
  public boolean u;
  public int v_3;
  public int x;
  public int y;

  public static class Sessions {
    public String c(Timeline timeline, app.player.RequestParams id) {
      return null;
    }
  }
}
