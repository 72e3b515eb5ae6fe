/*
 * Stand-in for Glide's internal HardwareConfigState flags (real jar not usable here),
 * under the name the app's RequestManagerRetriever uses.
 */
package config;

import android.os.Build;

public final class RuntimeFlags {
    public static final boolean weakSetsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean weakMapsSupported =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;

    private RuntimeFlags() {
    }
}
