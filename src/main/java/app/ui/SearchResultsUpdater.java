/*
 * Applies one search's results to StreamingActivity, discarding them if a newer search has started
 * or the activity is finishing. Otherwise it replaces appResults, refreshes the list and writes a
 * summary with the count and any error text. When the results are empty it shows a nothing-found
 * message instead. When there are results and the search field lacks focus, it scrolls to the top
 * and posts ActionRunnable after 80 ms.
 */
package app.ui;

import android.widget.TextView;

import com.kj.glassiptv.StreamingActivity;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultsUpdater implements Runnable {
    public final StreamingActivity activity;
    public final int requestId;
    public final List<ChannelGroup> results;
    public final String query ;
    /**
     * Holds SearchTask's error message, which is null after a successful search.
     */
    public final String serviceNames;

    public SearchResultsUpdater(StreamingActivity activity, int requestId, ArrayList<ChannelGroup> browseResults, String str, String error) {
        this.activity = activity;
        this.requestId = requestId;
        this.results = browseResults;
        this.query = str;
        this.serviceNames = error;
    }

    @Override
    public final void run() {
        StreamingActivity activity = this.activity;
        if (this.requestId != activity.searchGeneration || activity.isFinishing()) {
            return;
        }
        activity.appResults = this.results;
        activity.libraryAdapter.notifyDataSetChanged();
        activity.libraryList.scrollToPosition(0);
        activity.whereToWatchLabel.setText("“" + this.query + "”   ·   " + this.results.size() + " found" + (this.serviceNames == null ? "" : "   ·   streaming apps: " + this.serviceNames));
        activity.statusText.setText(this.results.isEmpty() ? "Nothing found for “" + this.query + "”" + (this.serviceNames == null ? "" : "\n" + this.serviceNames) : "");
        if (this.results.isEmpty() || this.activity.searchField.hasFocus()) {
            return;
        }
        activity.libraryList.scrollToPosition(0);
        activity.libraryList.postDelayed(new ActionRunnable(this.activity), 80L);
    }
}
