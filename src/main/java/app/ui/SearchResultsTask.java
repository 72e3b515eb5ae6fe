/*
 * Runs one later step of the saved-search chain that SavedSearchRefreshTask posts. Type 0 passes
 * the collected items and the new results to SearchIndex.checkNewResults. Any other type
 * requests the Xtream catalog and passes the same lists on through a ResultCallback2. The listener
 * is stored as a ListCallback and cast back to ResultsAppender in run.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class SearchResultsTask implements Runnable {
    public final int type;
    public final List items;
    public final ArrayList newItems;
    public final ListCallback options;
    public final Context context;

    public SearchResultsTask(int type, Context context, ResultsAppender list, ArrayList items, ArrayList newItems) {
        this.type = type;
        this.context = context;
        this.items = items;
        this.newItems = newItems;
        this.options = list;
    }

    public void run() {
        switch (type) {
            case 0/*after the series check*/:
                SearchIndex.checkNewResults(context, (ArrayList) items, newItems, (ResultsAppender) options);
                return;
            default/*after the movies check*/:
                ResultsAppender callback = (ResultsAppender) options;
                Context context = this.context;
                // The shared newItems list goes into the callback, so results found so far carry
                // into the next check.
                XtreamCatalog.requestCatalog(context, true, new ResultCallback2(0, context, callback, (ArrayList) items, newItems));
                return;
        }
    }
}
