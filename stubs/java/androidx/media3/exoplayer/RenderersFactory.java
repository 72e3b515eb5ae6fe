/* Plain stand-in for androidx.media3 (not served here): media3's RenderersFactory. The stand-in player
 * renders nothing, so no renderer is ever created. */
package androidx.media3.exoplayer;

public interface RenderersFactory {
}
