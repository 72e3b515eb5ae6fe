/*
 * Runs saved searches against the program guide in two steps that share one class. The first
 * constructor builds a phase 0 task, which scans upcoming programs for every saved entry and then
 * posts a phase 1 task to SearchIndex.mainHandler carrying the saved list and the new hits. Phase
 * 1 either hands both lists to SearchIndex.checkNewResults or, when refresh is set, first requests
 * the movie catalog and passes them on through ResultCallback2. The fields change role between
 * phases: in phase 1, source holds the list of new results rather than the repository.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SavedSearchUpdater implements Runnable {
    public final Object source;
    public final ResultsAppender listener;
    public final List items;
    public final Context context;

    public final boolean refresh;
    public final int phase;

    public SavedSearchUpdater(ArrayList items, ChannelRepository source, boolean refresh, Context context, ResultsAppender listener) {
        phase = 0;
        this.items = items;
        this.source = source;
        this.refresh = refresh;
        this.context = context;
        this.listener = listener;
    }

    public SavedSearchUpdater(boolean refresh, Context context, ArrayList items, ArrayList source, ResultsAppender listener) {
        phase = 1;
        this.refresh = refresh;
        this.context = context;
        this.items = items;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (phase){
            case 0:
                ArrayList fresh = new ArrayList<>();
                long now = System.currentTimeMillis();

                ArrayList saved = (ArrayList) items;
                // The fresh list grows across all entries, so each entry compares the list's size
                // with its own starting size to tell whether it added anything.
                for(ProviderState entry : (ArrayList<ProviderState>) saved) {
                    // within six hours of the last report, hits are only recorded, not reported
                    boolean firstScan = now - entry.timestamp < 6*3600_000L;
                    int before = fresh.size();

                    // The search covers programs from now to 30 minutes ahead and returns at most
                    // 200 of them. A hit counts as new only when its key was not already in
                    // entry.seenKeys.
                    for(SearchResult result : (List<SearchResult>) SearchIndex.searchPrograms((ChannelRepository)source, entry.query, now, now + 30*60_000, 200)){
                        if(entry.seenKeys.add(result.key) && !firstScan) fresh.add(result);
                    }
                    // The report time moves forward only when this entry produced reportable hits,
                    // so the six-hour recording window restarts from its last report.
                    if (fresh.size() > before) entry.timestamp = now;
                    entry.seenKeys.removeIf(new StaleRecordFilter(now));
                }
                Log.i("SavedSearch", "guide: " + fresh.size() + " new");
                SearchIndex.mainHandler.post(new SavedSearchUpdater(refresh, this.context, saved, fresh, (ResultsAppender)listener));
                break;

            default:
                if(!refresh){
                    SearchIndex.checkNewResults(context, (ArrayList) items, (ArrayList)source, (ResultsAppender)listener);
                }
                else{
                    // The false argument asks for movies rather than series. ResultCallback2 holds
                    // the saved list and the new hits until the catalog arrives.
                    XtreamCatalog.requestCatalog(context, false, new ResultCallback2(1, context, (ResultsAppender) listener, (ArrayList) items, (ArrayList) source));
                }
                break;
        }
    }
}
