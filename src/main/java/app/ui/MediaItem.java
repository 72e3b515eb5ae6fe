/*
 * Holds one catalog entry, a movie or a series, with trimmed text fields and defaults filled in
 * for a missing extension or size. Three derived values are computed lazily and cached in mutable
 * fields: the numeric size, the normalized title used for search, and the last number matched by
 * the catalog's pattern. Each uses a sentinel to mark "not computed yet", so repeated calls do the
 * work only once.
 */
package app.ui;

import java.util.regex.Matcher;

public final class MediaItem {
    public String cachedText;

    public final boolean isSeries;

    public final String id;

    public final String poster;
    // "mp4" when missing
    public final String extension;

    // empty when missing, "null" or "0"
    public final String sizeText;

    public final long timestamp;

    // trimmed title of the item (empty if unavailable)
    public final String title;
    public final String description;


    // normalized title, computed on first use
    public String normalizedTitle;

    // last number matched in the title, -1 until computed
    public int episodeNumber;

    // numeric value parsed from sizeText on first use, -1 if missing or unparsable
    public double sizeValue;
    public MediaItem(boolean isSeries, String id, String title, String description, String poster, String extension, String size, long timestamp) {
        this.episodeNumber = -1;
        // -2.0 means "not parsed yet", which keeps it apart from -1.0, which getNumericValue
        // stores for a missing or unparsable size.
        this.sizeValue = -2.0;
        this.isSeries = isSeries;
        this.id = id;
        String trim = title == null ? "" : title.trim();
        this.title = trim;
        this.description = description == null ? "" : description.trim();
        this.poster = poster;
        if (extension == null || extension.isEmpty()) {
            extension = "mp4";
        }
        this.extension = extension;
        // The text "null" and "0" are treated the same as a missing size, so getNumericValue
        // reports -1 for them rather than 0.
        if (size == null || "null".equals(size) || "0".equals(size)) {
            size = "";
        }
        this.sizeText = size;
        this.timestamp = timestamp;
    }

    /**
     * The type prefix keeps movie and series ids apart. For example, movie 42 gives "m42" and
     * series 42 gives "s42".
     */
    public String getKey() {
        return (isSeries ? "s" : "m") + id;
    }

    public double getNumericValue() {
        if (sizeValue == -2.0) {
            String s = sizeText;
            try {
                if (!s.isEmpty()) {
                    // A decimal comma is accepted, so "7,5" parses as 7.5. Any other bad text is
                    // cached as -1.0.
                    s = s.replace(',', '.');
                    sizeValue = Double.parseDouble(s);
                } else {
                    sizeValue = -1.0;
                }
            } catch (NumberFormatException numberFormatException) {
                sizeValue = -1.0;
            }
        }
        return sizeValue;
    }

    public String getNormalizedTitle() {
        if (normalizedTitle == null) {
            String title = MediaItem.this.title;

            int n = 0;
            // strip up to two leading tags, never the whole title
            while (n < 2) {
                Matcher matcher = XtreamCatalog.leadingTagPattern.matcher(title);
                // A match is stripped only if at least one character remains after it, so a title
                // made only of tags is kept.
                if (matcher.find() && matcher.end() < title.length()) {
                    title = title.substring(matcher.end());
                    n++;
                } else {
                    break;
                }
            }

            normalizedTitle = XtreamCatalog.normalizeForSearch(title);
        }
        return normalizedTitle;
    }

    public int getEpisodeNumber() {
        // The value is set to 0 before the search, so a title with no match caches 0 and is not
        // searched again. The loop overwrites on every match, so the last occurrence wins.
        if (episodeNumber < 0) {
            episodeNumber = 0;
            Matcher matcher = XtreamCatalog.yearPattern.matcher(MediaItem.this.title);
            while (matcher.find()) {
                episodeNumber = Integer.parseInt(matcher.group(1));
            }
        }
        return episodeNumber;
    }
}
