/*
 * Mutable state for one download session shared across threads; the volatile fields can be written
 * by one thread and read by another without locking.
 */
package app.ui;

import android.os.SystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;

public final class DownloadTask {
    /**
     * A random non-negative hex id; masking with Long.MAX_VALUE clears the sign bit before
     * formatting.
     */
    public final String sessionId = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    public long startedAt;
    public File file;
    public String label;
    public String url;
    public String referer;
    public String token;
    public int state;
    public int retryCount;
    public int lastIndex = -1;
    public final ArrayList pending = new ArrayList();
    public volatile boolean cancelled;
    public volatile boolean finished;
    public volatile HttpURLConnection connection;
    public volatile long lastActiveAt = SystemClock.uptimeMillis();
    public volatile TsSegmenter listener;
    public volatile String errorMessage;
}
