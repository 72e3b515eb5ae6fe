/*
 * A match for a saved search: either a guide program on a channel, or a catalog movie or series.
 * The constructor used decides which fields stay null, and describe branches on series.
 */
package app.ui;

import android.content.Context;

public final class SearchResult {
    public final String query;
    public final String key;
    public final MediaItem series;
    public final ChannelInfo channel;
    public final TitleKey program;

    /** A saved search query that matched a program in the guide. */
    public SearchResult(String displayQuery, ChannelInfo ch, TitleKey p) {
            this.query = displayQuery;
            // Program keys join L, the channel url, @ and the program timestamp. StaleRecordFilter
            // checks this form by its L prefix and its trailing number.
            this.key = "L" + ch.url + "@" + p.timestamp;
            this.series = null;
            this.channel = ch;
            this.program = p;
        }

        /** A saved search query that matched a movie or a series in the catalog. */
    public SearchResult(String displayQuery, MediaItem item) {
            this.query = displayQuery;
            this.key = item.getKey();
            this.series = item;
            this.channel = null;
            this.program = null;
        }

        /**
     * One line describing the match, for the results list.
     */
    public final String describe(Context context) {
            if (series != null) {
                return (series.isSeries ? "📺  Series:  " : "🎬  Movie:  ") + series.title;
            }
            long now = System.currentTimeMillis();
            // A program whose timestamp is not after now shows On now; a later one shows its day
            // label and formatted time.
            String when = program.timestamp <= now ? "On now" : (TimeFormat.dayLabel(program.timestamp) + " " + TimeFormat.formatTime(context, program.timestamp));
            return "📡  " + when + ":  " + program.rawTitle + "   \u00b7   " + channel.name;
        }
    }
