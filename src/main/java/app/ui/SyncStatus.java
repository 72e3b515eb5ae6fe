/*
 * One place where a ChannelGroup's title can be watched: a streaming provider with its kind of
 * offer, or the user's own IPTV catalog item.
 */
package app.ui;

public final class SyncStatus {
    /** Provider name as TMDB gives it, or the IPTV label. */
    public String name;
    /** Included, Free, With ads, Rent, Buy or IPTV. */
    public String offer;
    /** TMDB display_priority; lower comes first. */
    public int priority;
    /** The installed app that opens this provider, or null. */
    public TagEntry app;
    /** The IPTV catalog item, for offers from the user's own provider. */
    public MediaItem item;
}
