/*
 * Runs on a worker thread and always posts one ChannelLoadTask to XtreamCatalog.mainHandler,
 * carrying the list or an error text along with every array and callback it was built with. A
 * stale cache is still delivered at once, and a refetch is only scheduled beside it.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.player.BackgroundTask;

/**
 * Loads a library from the disk cache, or from the provider when there is no cache (and
 * then saves it). A cache older than three hours or older than the last update triggers a
 * refetch. The result or the error message is then posted to the main thread.
 */
public final class CacheLoadTask implements Runnable {
    public final Context context;
    public final String providerId;
    public final boolean isSeries;
    public final String[] credentials;
    public final int generation;
    public final ChannelList[] lists;
    public final int index;
    public final String[] errors;
    public final int[] pending;
    public final List providerIds;
    public final ResultCallback callback;

    public CacheLoadTask(Context context, String providerId, boolean isSeries, String[] credentials, int generation, ChannelList[] lists, int index, String[] errors, int[] pending, ArrayList providerIds, CompositeLoadCallback callback) {
        this.context = context;
        this.providerId = providerId;
        this.isSeries = isSeries;
        this.credentials = credentials;
        this.generation = generation;
        this.lists = lists;
        this.index = index;
        this.errors = errors;
        this.pending = pending;
        this.providerIds = providerIds;
        this.callback = callback;
    }

    @Override
    public final void run() {
            Context context = this.context;
            String providerId = this.providerId;
            ChannelList result = null;
            String error = null;
            try {
                HttpFetcher.userAgent.set(ProviderStore.getUserAgent(context, providerId));
                // Provider "p1" as a series gives session "p1s"; the category joins the first
                // three credentials with "|", so credentials needs at least three entries.
                String session = providerId + (isSeries ? "s" : "m");
                String category = credentials[0] + "|" + credentials[1] + "|" + credentials[2];
                result = RecordingManager.loadPlaylist(context, session, category, providerId, isSeries);
                if (result == null) {
                    result = XtreamCatalog.fetchStreams(credentials, providerId, isSeries);
                    // An empty fetch is still returned but is not saved.
                    if (!result.channels.isEmpty()) {
                        // save the fetched list to the disk cache
                        XtreamCatalog.executor.execute(new BackgroundTask(context, session, category, result, 2));
                    }
                } else {
                    long age = RecordingManager.getVodCacheFile(context, session).lastModified();
                    // A lastModified of 0 means no file time, so age becomes Long.MAX_VALUE and
                    // always exceeds the limit.
                    age = age == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - age;
                    // refetch unless the cache is at most 3 hours old and not older than the last update
                    if (age > 10800000L || System.currentTimeMillis() - age < XtreamCatalog.lastUpdate) {
                        // 10800000 ms is 3 × 3600 × 1000. The second test reduces to lastModified
                        // < lastUpdate; for example, a file saved 4 hours ago has age 14400000 and
                        // triggers the refetch.
                        XtreamCatalog.mainHandler.post(new DeduplicatedFetchTask(context, providerId, isSeries, credentials, generation));
                    }
                }
            } catch (Throwable t) {
                // OutOfMemoryError gets a fixed message; any other throwable gives its message, or
                // its class name when the message is null, so a bare IOException gives
                // "IOException".
                if (t instanceof OutOfMemoryError) {
                    error = "the library is too large for this device's memory";
                } else {
                    error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                }
            }
            // Posted on both success and failure; result is null when nothing could be loaded.
            XtreamCatalog.mainHandler.post(new ChannelLoadTask(lists, index, result, errors, error, generation, providerId, isSeries, credentials, pending, context, (ArrayList) providerIds, (CompositeLoadCallback) callback));
    }
}
