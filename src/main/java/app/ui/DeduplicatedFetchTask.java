/*
 * Starts a catalogue fetch for a name and kind at most once, using a shared set of seen keys to
 * skip repeats. The fetch itself runs on XtreamCatalog's executor.
 */
package app.ui;

import android.content.Context;

public final class DeduplicatedFetchTask implements Runnable {
    public final Context context;
    public final String name;
    public final boolean isSeries;
    public final String[] parts;
    public final int limit;

    public DeduplicatedFetchTask(Context context, String str, boolean z, String[] strArr, int i) {
        this.context = context;
        this.name = str;
        this.isSeries = z;
        this.parts = strArr;
        this.limit = i;
    }

    @Override
    public final void run() {
        // The key is the name plus "s" for series or "m" otherwise. For example, "Alien" as a
        // movie gives "Alienm".
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        sb.append(this.isSeries ? "s" : "m");
        String key = sb.toString();
        String[] strArr = this.parts;
        // Only the first three entries of parts are joined with "|", so parts must hold at least
        // three.
        String str = strArr[0] + "|" + strArr[1] + "|" + strArr[2];
        // Each name and kind is fetched only once
        if (XtreamCatalog.seenKeys.add(key)) {
            PlaylistLoadTask task = new PlaylistLoadTask(this.context, this.name, strArr, this.isSeries, key, str, this.limit);
            XtreamCatalog.executor.execute(task);
        }
    }
}
