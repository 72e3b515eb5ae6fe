/* Plain stand-in for androidx.media3 (not served here): media3's LoadErrorHandlingPolicy. The stand-in
 * player does not retry loads; a load error ends in onPlayerError. */
package androidx.media3.exoplayer.upstream;

public interface LoadErrorHandlingPolicy {
}
