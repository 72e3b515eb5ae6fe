// compile-only stand-in for a library internal merged into the app; no job reaches it
package u;

import android.graphics.Bitmap;
import android.text.Layout;

public class b_2 {
  public b_2(CharSequence text, Layout.Alignment textAlignment, Layout.Alignment multiRowAlignment,
      Bitmap bitmap, float line, int lineType, int lineAnchor, float position, int positionAnchor,
      int textSizeType, float textSize, float size, float bitmapHeight, boolean windowColorSet,
      int windowColor, int verticalType, float shearDegrees) {}
}
