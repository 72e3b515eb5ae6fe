/*
 * Starts a catalogue fetch for a provider and kind at most once, using a shared set of seen keys to
 * skip repeats. The fetch itself runs on XtreamCatalog's executor.
 */
package app.ui;

import android.content.Context;

public final class DeduplicatedFetchTask implements Runnable {
    public final Context context;
    public final String providerId;
    public final boolean isSeries;
    public final String[] credentials;
    public final int generation;

    public DeduplicatedFetchTask(Context context, String providerId, boolean isSeries, String[] credentials, int generation) {
        this.context = context;
        this.providerId = providerId;
        this.isSeries = isSeries;
        this.credentials = credentials;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // The key is the provider id plus "s" for series or "m" otherwise. For example, "p1" as a
        // movie gives "p1m".
        StringBuilder sb = new StringBuilder();
        sb.append(this.providerId);
        sb.append(this.isSeries ? "s" : "m");
        String key = sb.toString();
        // Only the first three credentials are joined with "|", so at least three are needed.
        String credentialKey = credentials[0] + "|" + credentials[1] + "|" + credentials[2];
        // Each provider and kind is fetched only once
        if (XtreamCatalog.seenKeys.add(key)) {
            PlaylistLoadTask task = new PlaylistLoadTask(this.context, this.providerId, credentials, this.isSeries, key, credentialKey, this.generation);
            XtreamCatalog.executor.execute(task);
        }
    }
}
