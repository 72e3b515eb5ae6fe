/*
 * A saved search: its query, whether movies and series have been checked, the time of its last
 * report, and the keys of the items already seen.
 */
package app.ui;

import java.util.HashSet;

public final class ProviderState {
    public String query;
    public boolean moviesChecked;
    public long timestamp;
    public boolean seriesChecked;

    public final HashSet<String> seenKeys = new HashSet<>();
}
