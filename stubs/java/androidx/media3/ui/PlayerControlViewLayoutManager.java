// compile-only stand-in for media3's PlayerControlViewLayoutManager (not served here); no job reaches it
package androidx.media3.ui;

import android.animation.AnimatorSet;

public class PlayerControlViewLayoutManager {
  public AnimatorSet overflowShowAnimator;
  public AnimatorSet overflowHideAnimator;

  public void resetHideCallbacks() {}
}
