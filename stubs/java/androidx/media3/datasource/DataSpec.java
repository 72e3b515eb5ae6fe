/* Plain stand-in for androidx.media3 (not served here): media3's DataSpec (what to open). It renders nothing. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;
    public final Map<String, String> httpRequestHeaders;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) { this(uri, 0, C.LENGTH_UNSET); }

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.httpRequestHeaders = Collections.emptyMap();
        this.key = null;
        this.flags = 0;
    }

    /**
     * Shorter than media3's string, which also gives the HTTP method, key and flags.
     */
    @Override
    public String toString() { return "DataSpec[" + uri + ", " + position + ", " + length + "]"; }
}
