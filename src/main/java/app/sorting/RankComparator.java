/*
 * One comparator for the app's fixed orders, chosen by kind: 12 sorts library titles A to Z by
 * their normalized title, 13 and 21 put the most recently added titles first, 19 puts the oldest
 * first (the head of the "Recently added" heap), and 20 orders a season's episodes by number.
 * 16 orders guide search hits by start, 17 installed apps by label, 18 where-to-watch offers.
 * 14 orders recordings: the running one, then scheduled ones by start, then the rest newest first.
 */
package app.sorting;

import app.ui.ChannelRow;
import app.ui.MediaItem;

import java.util.Comparator;

public final class RankComparator implements Comparator {
    public final int kind;

    public RankComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object left, Object right) {
        switch (kind) {
            case 12:
                return ((MediaItem) left).getNormalizedTitle().compareTo(((MediaItem) right).getNormalizedTitle());
            case 19:
                return Long.compare(((MediaItem) left).timestamp, ((MediaItem) right).timestamp);
            case 20:
                return Integer.compare(((ChannelRow) left).position, ((ChannelRow) right).position);
            case 16:
                // Guide hits of a search: the earliest programme first.
                return Long.compare(((app.ui.SearchResult) left).program.timestamp, ((app.ui.SearchResult) right).program.timestamp);
            case 17:
                // Installed streaming apps by their label.
                return ((app.ui.TagEntry) left).value.compareToIgnoreCase(((app.ui.TagEntry) right).value);
            case 18: {
                // Where-to-watch offers: the IPTV catalog first, then offers with an installed app,
                // then TMDB's display priority.
                app.ui.SyncStatus a = (app.ui.SyncStatus) left, b = (app.ui.SyncStatus) right;
                int c = Boolean.compare(b.item != null, a.item != null);
                if (c == 0) c = Boolean.compare(b.app != null, a.app != null);
                return c != 0 ? c : Integer.compare(a.priority, b.priority);
            }
            case 14: {
                app.ui.RecordingInfo a = (app.ui.RecordingInfo) left, b = (app.ui.RecordingInfo) right;
                int ra = "recording".equals(a.state) ? 0 : "scheduled".equals(a.state) ? 1 : 2;
                int rb = "recording".equals(b.state) ? 0 : "scheduled".equals(b.state) ? 1 : 2;
                if (ra != rb) return Integer.compare(ra, rb);
                return ra == 1 ? Long.compare(a.startTime, b.startTime) : Long.compare(b.startTime, a.startTime);
            }
            case 11:
                // Guide programmes of one channel by start time.
                return Long.compare(((app.ui.TitleKey) left).timestamp, ((app.ui.TitleKey) right).timestamp);
            case 13:
            case 21:
            default:
                return Long.compare(((MediaItem) right).timestamp, ((MediaItem) left).timestamp);
        }
    }
}
