/*
 * Compile-only stand-in for Glide's internal MemorySizeCalculator.DisplayMetricsScreenDimensions
 * (real jar not usable here), under the name app/memory/MemorySizeCalculator uses.
 */
package Labels;

import android.util.DisplayMetrics;

public class PlayerListener {
    public final DisplayMetrics displayMetrics;

    public PlayerListener(DisplayMetrics displayMetrics, int kind) {
        this.displayMetrics = displayMetrics;
    }

    public int getWidthPixels() {
        return displayMetrics.widthPixels;
    }

    public int getHeightPixels() {
        return displayMetrics.heightPixels;
    }
}
