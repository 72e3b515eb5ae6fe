/* Plain stand-in for androidx.media3 (not served here): media3's timed Metadata (no entries are read). */
package androidx.media3.common;

public final class Metadata {
    public Metadata() {}
}
