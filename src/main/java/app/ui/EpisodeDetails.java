/*
 * The facts of one movie or series from the provider's get_vod_info / get_series_info answer, as
 * XtreamCatalog.parseMovieInfo fills them: text fields that are never null, and for a series the
 * episodes of each season, keyed by season number in ascending order.
 */
package app.ui;

import java.util.List;
import java.util.TreeMap;

public final class EpisodeDetails {
    public String plot = "";
    public String cast = "";
    public String director = "";
    public String genre = "";
    // the first four characters of the release date, usually the year
    public String releaseDate = "";
    public String duration = "";
    public String rating = "";
    public String backdropUrl = "";
    public String posterUrl = "";

    // episodes per season number; empty for a movie
    public final TreeMap<Integer, List<ChannelRow>> seasons = new TreeMap<>();
}
