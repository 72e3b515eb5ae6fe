/* Plain stand-in for androidx.media3 (not served here): media3's DataReader. It renders nothing. */
package androidx.media3.common;

import java.io.IOException;

public interface DataReader {
    /** Reads up to length bytes; returns the count read or C.RESULT_END_OF_INPUT. */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
