/*
 * Runs on a worker thread and uses the shared XtreamCatalog executor and main handler. The
 * provider's user agent is set on HttpFetcher before the fetch, and the disk save is a separate
 * task, so delivery to the main thread does not wait for it.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import app.player.BackgroundTask;

/**
 * The background loading for a library tab (movies or series): fetches the
 * stream list of the provider and, if it is not empty, saves it to the
 * disk cache, then passes the result to the main thread.
 */
public final class PlaylistLoadTask implements Runnable {
    public final Context context;
    public final String providerId;
    public final String[] credentials;
    public final boolean isSeries;
    public final String name;
    public final String session;
    public final int generation;

    public PlaylistLoadTask(Context context, String providerId, String[] credentials, boolean isSeries, String name,
                     String session, int generation) {
        this.context = context;
        this.providerId = providerId;
        this.credentials = credentials;
        this.isSeries = isSeries;
        this.name = name;
        this.session = session;
        this.generation = generation;
    }

    @Override
    public final void run() {
        ChannelList result = null;
        try {
            HttpFetcher.userAgent.set(ProviderStore.getUserAgent(context, providerId));
            result = XtreamCatalog.fetchStreams(credentials, providerId, isSeries);
            if (!result.channels.isEmpty()) {
                // save the list to the disk cache in the background
                XtreamCatalog.executor.execute(new BackgroundTask(context, name, session, result, 2));
            }
        } catch (Throwable t) {
            Log.w("GlassIPTV", "library: loading the list failed: " + t);
        }
        // Always posted, whether or not the fetch worked, together with the generation and session
        // it was started with.
        XtreamCatalog.mainHandler.post(new PlayerTask(name, result, generation, session));
    }
}
