/* Plain stand-in for androidx.media3 (not served here): media3's ExtractorsFactory. The stand-in parses no
 * container, so it creates no extractor. */
package androidx.media3.extractor;

public interface ExtractorsFactory {
}
