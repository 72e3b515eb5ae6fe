/* Plain stand-in for androidx.media3 (not served here): media3's ParserException. It renders nothing. */
package androidx.media3.common;

import java.io.IOException;

/**
 * Only the malformed-manifest factory exists here, unlike media3, which has more create methods.
 */
public class ParserException extends IOException {
    public static final int DATA_TYPE_MANIFEST = 4;
    public final boolean contentIsMalformed;
    public final int dataType;

    protected ParserException(String message, Throwable cause, boolean contentIsMalformed, int dataType) {
        super(message, cause);
        this.contentIsMalformed = contentIsMalformed;
        this.dataType = dataType;
    }

    public static ParserException createForMalformedManifest(String message, Throwable cause) {
        return new ParserException(message, cause, true, DATA_TYPE_MANIFEST);
    }
}
