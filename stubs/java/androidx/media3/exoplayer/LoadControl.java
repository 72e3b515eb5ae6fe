/* Plain stand-in for androidx.media3 (not served here): media3's LoadControl. It renders nothing. */
package androidx.media3.exoplayer;

public interface LoadControl {
}
