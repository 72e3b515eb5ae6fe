/* Plain stand-in for androidx.media3 (not served here): media3's DefaultLoadErrorHandlingPolicy; the
 * retry count is stored only. */
package androidx.media3.exoplayer.upstream;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;
    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy() { this(DEFAULT_MIN_LOADABLE_RETRY_COUNT); }

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }
}
