// compile-only stand-in for a library internal merged into the app; no job reaches it
package y0;

import android.animation.AnimatorSet;

public class w_2 {
  public AnimatorSet q;
  public AnimatorSet r;

  public void g() {}
}
