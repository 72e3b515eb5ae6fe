/* Plain stand-in for androidx.media3 (not served here): media3's DefaultExtractorsFactory. It renders
 * nothing. */
package androidx.media3.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public DefaultExtractorsFactory() {}
}
