/*
 * Runs once per group load to publish one loaded ChannelList into a shared slot, cache it while it
 * is still current, and trigger the final merge. Every task of a batch shares the same channels,
 * errors and pending arrays, so each writes only its own index. The task whose decrement brings
 * pending[0] to zero calls XtreamCatalog.loadGroups with the completed arrays.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ChannelLoadTask implements Runnable {
    public final ChannelList[] channels;
    public final int index;
    public final ChannelList channel;
    public final String[] errors;
    public final String error;
    public final int generation;
    public final String prefix;
    public final boolean series;
    public final String[] parts;
    /**
     * Single-element counter shared by all tasks of a batch; it must start at the number of tasks,
     * or loadGroups runs too early or never.
     */
    public final int[] pending;
    public final Context appContext;
    public final List results;
    public final ResultCallback callback;

    public ChannelLoadTask(ChannelList[] channels, int index, ChannelList channel, String[] errors, String error,
            int generation, String prefix, boolean series, String[] parts, int[] pending, Context appContext,
            ArrayList results, CompositeLoadCallback callback) {
        this.channels = channels;
        this.index = index;
        this.channel = channel;
        this.errors = errors;
        this.error = error;
        this.generation = generation;
        this.prefix = prefix;
        this.series = series;
        this.parts = parts;
        this.pending = pending;
        this.appContext = appContext;
        this.results = results;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChannelList[] channelLists = this.channels;
        int position = this.index;
        ChannelList loaded = this.channel;
        // The slot is filled even when loaded is null, so every finished index holds an entry,
        // possibly null, by the time loadGroups runs.
        channelLists[position] = loaded;
        String error = this.error;
        String[] errors = this.errors;
        errors[position] = error;
        boolean isSeries = this.series;
        if (loaded != null) {
            int loadGeneration = this.generation;
            // Cache only results that belong to the current load generation.
            if (loadGeneration == XtreamCatalog.generation) {
                HashMap groupCache = XtreamCatalog.cachedGroups;
                StringBuilder groupKey = new StringBuilder();
                String keyPrefix = this.prefix;
                groupKey.append(keyPrefix);
                groupKey.append(isSeries ? "s" : "m");
                // The key is the prefix plus s for series or m otherwise, e.g. prefix p1 with
                // series true gives p1s.
                groupCache.put(groupKey.toString(), loaded);
                HashMap keyCache = XtreamCatalog.cacheKeys;
                StringBuilder cacheKey = new StringBuilder();
                cacheKey.append(keyPrefix);
                cacheKey.append(isSeries ? "s" : "m");
                String[] keyParts = this.parts;
                // Stores the first three parts joined by |, e.g. {a, b, c} gives a|b|c, so parts
                // needs at least three entries.
                keyCache.put(cacheKey.toString(), keyParts[0] + "|" + keyParts[1] + "|" + keyParts[2]);
            }
        }
        // The last task to finish merges all loaded groups.
        int[] remaining = this.pending;
        int left = remaining[0] - 1;
        remaining[0] = left;
        if (left == 0) {
            // These casts always hold because the constructor only accepts an ArrayList and a
            // CompositeLoadCallback.
            XtreamCatalog.loadGroups(this.appContext, isSeries, (ArrayList) this.results, this.channels, errors, (CompositeLoadCallback) this.callback);
        }
    }
}
