/* Plain stand-in for androidx.media3 (not served here): media3's util.Log, a level filter in front of
 * android.util.Log. It renders nothing. */
package androidx.media3.common.util;

public final class Log {
    public static final int LOG_LEVEL_ALL = 0;
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    private static volatile int logLevel = LOG_LEVEL_ALL;

    private Log() {}

    public static void setLogLevel(int level) { logLevel = level; }

    public static int getLogLevel() { return logLevel; }

    public static void w(String tag, String message) {
        if (logLevel <= LOG_LEVEL_WARNING) android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (logLevel <= LOG_LEVEL_ERROR) android.util.Log.e(tag, message, throwable);
    }
}
