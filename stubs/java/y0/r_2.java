// compile-only stand-in for a library internal merged into the app; no job reaches it
package y0;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.media3.common.Player;

public class r_2 extends FrameLayout {
  public Player h0;
  public Settings f;
  public PopupWindow k;
  public View z;
  public Object g_3;
  public Object i;

  public r_2(Context context) {
    super(context);
  }

  public void e(Object adapter, View anchor) {}

  public void o() {}

  public static void a(r_2 view) {}

  public static void b(r_2 view, float speed) {}

  public static final class Settings {
    public String[] d;
  }
}
