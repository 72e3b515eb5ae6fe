/*
 * Callback that, when an outcome arrives, queues a SavedSearchRefreshTask on SearchIndex's
 * executor with the stored items, results, context and listener.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ResultCallback2 implements ResultCallback {
    public final int kind;
    public final List items;
    public final ArrayList results;
    public final Context context;
    public final ListCallback listener;

    public ResultCallback2(int kind, Context ctx, ResultsAppender cb, ArrayList items, ArrayList results) {
        this.kind = kind;
        this.items = items;
        this.results = results;
        this.context = ctx;
        this.listener = cb;
    }

    @Override
    public final void onResult(Object outcome, String error) {
        // Kind 0 passes 1 to the task and every other kind passes 0; outcome must be a ChannelList
        // or null for the cast.
        switch (this.kind) {
            case 0:
                SearchIndex.executor.execute(new SavedSearchRefreshTask((ArrayList) this.items, (ChannelList) outcome, this.results, this.context, (ResultsAppender) this.listener, 1));
                return;
            default:
                SearchIndex.executor.execute(new SavedSearchRefreshTask((ArrayList) this.items, (ChannelList) outcome, this.results, this.context, (ResultsAppender) this.listener, 0));
                return;
        }
    }
}
