/*
 * Runs one step of the saved-search refresh chain on the main handler. Type 0 marks movie matches
 * against the loaded catalog, and any other type marks series matches. The same list and newItems
 * are passed through, so new items accumulate across both steps. The movie step posts
 * SearchResultsTask type 1, which fetches the catalog for the series check. The series step posts
 * SearchResultsTask type 0, which hands the final results to SearchIndex.checkNewResults. The
 * catalog may be null, and the log then reports "not loaded".
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SavedSearchRefreshTask implements Runnable {

    public final int type;
    public final List list;
    public final ChannelList savedSearch; // catalog entries (may be null)
    public final ArrayList newItems; // new items found so far
    public final Context context;
    public final ListCallback options;

    public SavedSearchRefreshTask(ArrayList list, ChannelList savedSearch, ArrayList newItems, Context context, ResultsAppender options, int type) {
        this.type = type;
        this.list = list;
        this.savedSearch = savedSearch;
        this.newItems = newItems;
        this.context = context;
        this.options = options;
    }

    public final void run() {
        switch (type) {
            // The false flag marks this pass as movies. The series pass below uses true.
            case 0/*MOVIES*/: {
                // check movies
                SearchIndex.markSeen((ArrayList) list, savedSearch, false, newItems);
                // log catalog count even if null, as debug
                Log.i("SavedSearch",
                    "movies "
                        + (savedSearch != null ? savedSearch.channels.size() : "not loaded")
                        + ": " + newItems.size() + " new so far");

                // post the next step of the chain
                SearchIndex.mainHandler.post(
                    new SearchResultsTask(1, context, (ResultsAppender) options, (ArrayList) list, newItems));
                return;
            }
            default/*SERIES*/: {
                // By now newItems holds the movie matches plus the series matches, which is why
                // the log says "in all".
                SearchIndex.markSeen((ArrayList) list, savedSearch, true, newItems);
                // log catalog count even if null, as debug
                Log.i("SavedSearch",
                    "series "
                        + (savedSearch != null ? savedSearch.channels.size() : "not loaded")
                        + ": " + newItems.size() + " new in all");

                // post the final step with the results
                SearchIndex.mainHandler.post(
                    new SearchResultsTask(0, context, (ResultsAppender) options, (ArrayList) list, newItems));
                return;
            }
        }
    }
}
