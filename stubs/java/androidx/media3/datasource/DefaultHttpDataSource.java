/* Plain stand-in for androidx.media3 (not served here): media3's DefaultHttpDataSource, an
 * HttpURLConnection source that sends the user agent, default and per-request headers, a Range for
 * positioned opens, follows http<->https redirects when allowed and throws InvalidResponseCodeException
 * for non-2xx replies. It renders nothing. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
    private static final int MAX_REDIRECTS = 20;

    public static final class Factory implements HttpDataSource.Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private String userAgent;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        private boolean allowCrossProtocolRedirects;
        private TransferListener transferListener;

        public Factory() {}

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties.clear();
            this.defaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
        public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { this.allowCrossProtocolRedirects = allow; return this; }
        public Factory setTransferListener(TransferListener transferListener) { this.transferListener = transferListener; return this; }

        @Override
        public DefaultHttpDataSource createDataSource() {
            DefaultHttpDataSource source = new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs,
                    allowCrossProtocolRedirects, new HashMap<>(defaultRequestProperties));
            if (transferListener != null) source.addTransferListener(transferListener);
            return source;
        }
    }

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> defaultRequestProperties;
    private final Map<String, String> requestProperties = new HashMap<>();
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private boolean opened;
    private int responseCode;
    private long bytesToRead;
    private long bytesRead;

    private DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects, Map<String, String> defaultRequestProperties) {
        super(true);
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public void setRequestProperty(String name, String value) { requestProperties.put(name, value); }

    @Override
    public int getResponseCode() { return connection == null || responseCode <= 0 ? -1 : responseCode; }

    @Override
    public Uri getUri() {
        if (connection != null) return Uri.parse(connection.getURL().toString());
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.<String, List<String>>emptyMap() : connection.getHeaderFields();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToRead = 0;
        transferInitializing(dataSpec);
        String responseMessage;
        try {
            connection = makeConnection(dataSpec);
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            closeConnectionQuietly();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (responseCode < 200 || responseCode > 299) {
            byte[] body;
            try {
                InputStream error = connection.getErrorStream();
                body = error == null ? new byte[0] : readFully(error);
            } catch (IOException e) {
                body = new byte[0];
            }
            closeConnectionQuietly();
            IOException cause = responseCode == 416
                    ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) : null;
            throw new InvalidResponseCodeException(responseCode, responseMessage, cause, headers, dataSpec, body);
        }
        // A server that ignores the Range header answers 200 from byte 0: skip up to the position.
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            // Reads only Content-Length; media3 also derives the length from a Content-Range
            // header when Content-Length is missing.
            long contentLength = connection.getContentLengthLong();
            bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }
        try {
            inputStream = connection.getInputStream();
            opened = true;
            transferStarted(dataSpec);
            // media3 reads and discards these bytes and reports them through bytesTransferred;
            // this stub calls InputStream.skip, so skipped bytes reach no TransferListener, and a
            // skip of 0, which InputStream.skip may return before the end, counts as out of range.
            while (bytesToSkip > 0) {
                long skipped = inputStream.skip(bytesToSkip);
                if (skipped <= 0) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                bytesToSkip -= skipped;
            }
        } catch (IOException e) {
            closeConnectionQuietly();
            if (e instanceof DataSourceException) throw e;
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return bytesToRead;
    }

    private HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMillis);
            c.setReadTimeout(readTimeoutMillis);
            Map<String, String> properties = new HashMap<>(defaultRequestProperties);
            properties.putAll(requestProperties);
            properties.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> p : properties.entrySet()) c.setRequestProperty(p.getKey(), p.getValue());
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                c.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
            }
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Accept-Encoding", "identity");
            // HttpURLConnection itself never follows a redirect to another protocol.
            c.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
            c.connect();
            if (!allowCrossProtocolRedirects) return c;
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // A 3xx reply without Location is returned here and then fails the 2xx check in open;
            // media3 throws for a redirect with no Location.
            if ((code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                c.disconnect();
                url = new URL(url, location);
                if (!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol())) {
                    throw new IOException("Unsupported protocol redirect: " + url.getProtocol());
                }
                continue;
            }
            return c;
        }
        throw new IOException("Too many redirects: " + (MAX_REDIRECTS + 1));
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, remaining);
        }
        int read;
        try {
            read = inputStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) return C.RESULT_END_OF_INPUT;
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    /**
     * Errors closing the stream are swallowed here, whereas media3 rethrows them as
     * HttpDataSourceException; media3 also clears dataSpec on close, which this stub keeps, so
     * getUri still gives the last URI.
     */
    @Override
    public void close() {
        closeConnectionQuietly();
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    private void closeConnectionQuietly() {
        // Disconnecting first drops the socket, so closing the stream of an endless live stream
        // does not try to drain it.
        if (connection != null) connection.disconnect();
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        connection = null;
        inputStream = null;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
        return out.toByteArray();
    }
}
