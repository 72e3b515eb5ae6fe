/*
 * Collects the activity manager and display metrics for a context and picks a pool multiplier from
 * the platform level and the device's memory class.
 */
package app.memory;

import Labels.PlayerListener;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/** Calculates the optimal memory cache sizes for a device and context. */
public final class MemorySizeCalculator {
  public final Context context;
  public final ActivityManager activityManager;
  public final PlayerListener displayInfo;

  /**
   * The default is 4 below Android O and 1 from O onward.
   */
  public static final int defaultMultiplier =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 4 : 1;

  public float poolMultiplier = defaultMultiplier;

  public MemorySizeCalculator(Context context) {
    this.context = context;
    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    displayInfo = new PlayerListener(context.getResources().getDisplayMetrics(), 13);

    // Low-RAM devices on O or later get a multiplier of 0, overriding the default chosen above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activityManager.isLowRamDevice()) {
      poolMultiplier = 0f;
    }
  }
}
