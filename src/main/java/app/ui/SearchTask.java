/*
 * Runs one title search off the main thread and hands the outcome back to the activity's main
 * handler. With a non-empty source it calls ProviderUtils.searchTitles and, for each result,
 * appends catalog matches taken from either the series list or the movie list. With an empty
 * source it builds results from the library lists instead. Any exception switches to those library
 * results and keeps a message, so the UI always receives a list. The requestId travels with the
 * results so the updater can drop stale searches.
 */
package app.ui;

import com.kj.glassiptv.StreamingActivity;

import java.util.ArrayList;
import java.util.List;

public final class SearchTask implements Runnable {
    public final StreamingActivity activity;
    public final String source;
    public final String searchTerm;
    public final ChannelList seriesSources;
    public final ChannelList movieSources;
    public final int requestId;

    public SearchTask(StreamingActivity activity, String source, String searchTerm, ChannelList seriesSources, ChannelList movieSources, int requestId) {
        this.activity = activity;
        this.source = source;
        this.searchTerm = searchTerm;
        this.seriesSources = seriesSources;
        this.movieSources = movieSources;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String sourceUrl = this.source;
        String term = this.searchTerm;
        ChannelList series = this.seriesSources;
        ChannelList movies = this.movieSources;
        StreamingActivity activity = this.activity;
        ArrayList<ChannelGroup> results = new ArrayList<>();
        String error = null;
        try {
            if (!sourceUrl.isEmpty()) {
                results = ProviderUtils.searchTitles(sourceUrl, term);
                for (ChannelGroup result : results) {
                    // A result whose tv flag is set is matched against the series list, otherwise
                    // against the movie list.
                    ChannelList source = result.tv ? series : movies;
                    List<MediaItem> episodes = ProviderUtils.findMatchingCatalogEntries(source, result);
                    for (MediaItem episode : episodes) {
                        result.providers.add(StreamingActivity.buildSeriesItem(episode));
                    }
                }
            } else {
                // Without a source URL, search the user's IPTV library
                results = StreamingActivity.searchCatalogs(term, movies, series);
            }
            ProviderUtils.matchProviderApps(activity, results);
        } catch (Exception e) {
            // When the exception has no message, its class name is used instead, so error is never
            // null after a failure.
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            results = StreamingActivity.searchCatalogs(term, movies, series);
        }
        // Posting to mainHandler moves the UI update onto that handler's thread, where
        // SearchResultsUpdater compares requestId with searchGeneration.
        activity.mainHandler.post(new SearchResultsUpdater(activity, this.requestId, results, term, error));
    }
}
