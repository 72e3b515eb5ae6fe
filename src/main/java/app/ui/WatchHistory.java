/*
 * Reads a title's watch progress from the "resume" preferences for the details screen's meta
 * line: hasEntries tells whether anything was ever saved, keyOf gives the key a movie is saved
 * under, and progressText describes the saved state, e.g. "stopped at 12:34" or "✓ watched".
 */
package app.ui;

import android.content.Context;

public final class WatchHistory {
    private WatchHistory() {
    }

    public static boolean hasEntries(Context context) {
        return !ProviderStore.getResumePrefs(context).getAll().isEmpty();
    }

    // the same key DetailsActivity passes to the player for a movie (MediaItem.getKey)
    public static String keyOf(String id) {
        return "m" + id;
    }

    // empty when nothing was saved, so appendSeparated leaves the line as it is
    public static String progressText(Context context, String key) {
        long position = ProviderStore.getResumePosition(context, key);
        if (position > 0) return "stopped at " + ProviderStore.formatDuration(position);
        return ProviderStore.isWatched(context, key) ? "\u2713 watched" : "";
    }
}
