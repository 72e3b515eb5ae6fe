/*
 * Pairs a raw title with two timing values and lazily computes its search key via
 * XtreamCatalog.normalizeForSearch. The key is memoized per instance and also in a map shared by
 * all instances.
 */
package app.ui;

import java.util.concurrent.ConcurrentHashMap;

public final class TitleKey {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public final String subtitle;
    public long expiresAt;
    public final String rawTitle;
    public String normalizedKey;
    public final long timestamp;

    public TitleKey(long timestamp, long expiresAt, String rawTitle, String subtitle) {
        this.timestamp = timestamp;
        this.expiresAt = expiresAt;
        this.rawTitle = rawTitle;
        this.subtitle = subtitle;
    }

    /**
     * The first call fills normalizedKey; later calls return it without touching the shared map,
     * even after that map has been cleared.
     */
    public final String getKey() {
        String key = this.normalizedKey;
        if (key != null) {
            return key;
        }
        ConcurrentHashMap keys = cache;
        String title = this.rawTitle;
        String normalized = (String) keys.get(title);
        if (normalized == null) {
            normalized = XtreamCatalog.normalizeForSearch(title);
            // Keep the shared cache from growing without bound
            if (keys.size() > 200000) {
                keys.clear();
            }
            keys.put(title, normalized);
        }
        this.normalizedKey = normalized;
        return normalized;
    }
}
