/*
 * Holds one catalog entry, a movie or a series, with trimmed text fields and defaults filled in
 * for a missing extension or rating. Three derived values are computed lazily and cached in mutable
 * fields: the numeric rating, the normalized title used for search, and the last number matched by
 * the catalog's pattern. Each uses a sentinel to mark "not computed yet", so repeated calls do the
 * work only once.
 */
package app.ui;

import java.util.regex.Matcher;

public final class MediaItem {
    public String cachedText;

    public final boolean isSeries;

    public final String id;

    public final String category;
    // "mp4" when missing
    public final String extension;

    // empty when missing, "null" or "0"
    public final String rating;

    public final long timestamp;

    // trimmed title of the item (empty if unavailable)
    public final String title;
    public final String logo;


    // normalized title, computed on first use
    public String normalizedTitle;

    // last number matched in the title, -1 until computed
    public int year;

    // numeric value parsed from rating on first use, -1 if missing or unparsable
    public double ratingValue;
    public MediaItem(boolean isSeries, String id, String title, String logo, String category, String extension, String rating, long timestamp) {
        this.year = -1;
        // -2.0 means "not parsed yet", which keeps it apart from -1.0, which getRatingValue
        // stores for a missing or unparsable rating.
        this.ratingValue = -2.0;
        this.isSeries = isSeries;
        this.id = id;
        String trim = title == null ? "" : title.trim();
        this.title = trim;
        this.logo = logo == null ? "" : logo.trim();
        this.category = category;
        if (extension == null || extension.isEmpty()) {
            extension = "mp4";
        }
        this.extension = extension;
        // The text "null" and "0" are treated the same as a missing rating, so getRatingValue
        // reports -1 for them rather than 0.
        if (rating == null || "null".equals(rating) || "0".equals(rating)) {
            rating = "";
        }
        this.rating = rating;
        this.timestamp = timestamp;
    }

    /**
     * The type prefix keeps movie and series ids apart. For example, movie 42 gives "m42" and
     * series 42 gives "s42".
     */
    public String getKey() {
        return (isSeries ? "s" : "m") + id;
    }

    public double getRatingValue() {
        if (ratingValue == -2.0) {
            String s = rating;
            try {
                if (!s.isEmpty()) {
                    // A decimal comma is accepted, so "7,5" parses as 7.5. Any other bad text is
                    // cached as -1.0.
                    s = s.replace(',', '.');
                    ratingValue = Double.parseDouble(s);
                } else {
                    ratingValue = -1.0;
                }
            } catch (NumberFormatException numberFormatException) {
                ratingValue = -1.0;
            }
        }
        return ratingValue;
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

    public int getYear() {
        // The value is set to 0 before the search, so a title with no match caches 0 and is not
        // searched again. The loop overwrites on every match, so the last occurrence wins.
        if (year < 0) {
            year = 0;
            Matcher matcher = XtreamCatalog.yearPattern.matcher(MediaItem.this.title);
            while (matcher.find()) {
                year = Integer.parseInt(matcher.group(1));
            }
        }
        return year;
    }
}
