/*
 * Adds catalog matches to a search in two steps. Kind 0 holds the Context; when the first catalog
 * request answers, it issues a second request with a kind 1 callback that keeps the first answer
 * as source. Kind 1 searches both answers, appends the matches to the shared results list, and
 * then calls the listener.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public final class SearchCallback implements ResultCallback {
    public final int kind;

    public final Object source;
    public final String query;
    public final ArrayList results;
    public final ListCallback callback;

    public SearchCallback(Object source, String query, ArrayList results,
                          ListCallback callback, int kind) {
        this.kind = kind;
        this.source = source;
        this.query = query;
        this.results = results;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object obj, String err) {
        switch(kind) {
            case 0:
                // First answer is the cached catalog; then ask for a fresh one
                ChannelList fresh = (ChannelList) obj;
                SearchCallback next = new SearchCallback(
                        fresh, query, results, callback, 1);
                // The second request passes false where the first request passed true.
                XtreamCatalog.requestCatalog((Context) source, false, next);
                break;

            default:
                ChannelList freshCatalog = (ChannelList) obj;
                ChannelList cachedCatalog = (ChannelList) source;
                String myQuery = query;
                ArrayList res = results;

                // A null catalog is skipped, so the listener still receives the guide matches and
                // whatever the other catalog found.
                if (cachedCatalog != null) {
                    ArrayList csr = XtreamCatalog.searchItems(cachedCatalog, myQuery);
                    int count = csr.size();
                    ArrayList sublist = csr;
                    // Each catalog contributes at most its first 60 matches; with 75 matches,
                    // items 0 to 59 are kept.
                    if (count > 60) {
                        ArrayList sublist2 = new ArrayList(csr.subList(0, 60));
                        sublist = sublist2;
                    }

                    Iterator catRes = sublist.iterator();
                    while (catRes.hasNext()) {
                        MediaItem catItem = (MediaItem) catRes.next();
                        res.add(new SearchResult(myQuery, catItem));
                    }
                }

                if (freshCatalog != null) {
                    ArrayList xsr = XtreamCatalog.searchItems(freshCatalog, myQuery);
                    int xsrcount = xsr.size();
                    ArrayList sublist3 = xsr;
                    if (xsrcount > 60) {
                        ArrayList sublist4 = new ArrayList(xsr.subList(0, 60));
                        sublist3 = sublist4;
                    }

                    Iterator xtreamRes = sublist3.iterator();
                    while (xtreamRes.hasNext()) {
                        MediaItem xRItem = (MediaItem) xtreamRes.next();
                        res.add(new SearchResult(myQuery, xRItem));
                    }
                }

                // Results end up in this order: guide programs, then first-answer items, then
                // second-answer items.
                this.callback.onResults(res);
                break;
        }
    }
}
