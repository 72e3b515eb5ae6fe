/* Plain stand-in for androidx.media3 (not served here): media3's HttpDataSource with its Factory and
 * exceptions (InvalidResponseCodeException for non-2xx replies). It renders nothing. */
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();

        Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties);
    }

    void setRequestProperty(String name, String value);

    int getResponseCode();

    class HttpDataSourceException extends DataSourceException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final DataSpec dataSpec;
        public final int type;

        public static HttpDataSourceException createForIOException(IOException cause, DataSpec dataSpec, int type) {
            String message = cause.getMessage();
            int errorCode;
            if (cause instanceof SocketTimeoutException) {
                errorCode = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            } else if (cause instanceof InterruptedIOException) {
                errorCode = PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK;
            } else if (message != null && message.toLowerCase(Locale.ROOT).matches("cleartext.*not permitted.*")) {
                errorCode = PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED;
            } else {
                errorCode = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
            }
            // For a cleartext refusal this stub returns a plain HttpDataSourceException that
            // carries ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED; media3 returns its
            // CleartextNotPermittedException subclass there, so an instanceof check for that
            // subclass never matches here.
            return new HttpDataSourceException(cause, dataSpec, errorCode, type);
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int errorCode, int type) {
            super(cause, errorCode);
            this.dataSpec = dataSpec;
            this.type = type;
        }

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int errorCode, int type) {
            super(message, cause, errorCode);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final String responseMessage;
        public final Map<String, List<String>> headerFields;
        public final byte[] responseBody;

        public InvalidResponseCodeException(int responseCode, String responseMessage, IOException cause,
                Map<String, List<String>> headerFields, DataSpec dataSpec, byte[] responseBody) {
            super("Response code: " + responseCode, cause, dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headerFields = headerFields;
            this.responseBody = responseBody;
        }
    }
}
