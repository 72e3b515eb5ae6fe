/*
 * Tag and notes start as empty strings; size stays 0 when no asset matched.
 */
package app.ui;

/** A release as reported by the GitHub releases API. `downloadUrl`
 *  is the matching asset's download URL, or null when the release has none. */
public final class ReleaseInfo {

    public String tag         = "";
    public String notes       = "";
    public String downloadUrl;
    public long   size;
}
