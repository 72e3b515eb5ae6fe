/*
 * One title found by the where-to-watch search: a TMDB movie or show, or a single IPTV catalog
 * match, with the offers (SyncStatus) that say where it can be watched.
 */
package app.ui;

import java.util.ArrayList;

public final class ChannelGroup {
    /** TMDB id; 0 for a title that only comes from the IPTV catalogs. */
    public int id;
    /** A show (TMDB "tv") rather than a movie. */
    public boolean tv;
    public String title = "";
    /** Release or first-air year, or "". */
    public String year = "";
    /** Full poster address, or "". */
    public String posterUrl = "";
    public String overview = "";
    /** SyncStatus offers; filled by several threads, which lock the list itself. */
    public final ArrayList providers = new ArrayList();
}
