/* Plain stand-in for androidx.media3 (not served here): media3's text Cue. The stand-in decodes no
 * subtitles. */
package androidx.media3.common.text;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) { this.text = text; }
}
