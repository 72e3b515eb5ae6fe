/* Plain stand-in for androidx.media3 (not served here): media3's DefaultDataSource, which opens file:
 * URIs and plain paths itself and hands every other URI to the base (usually HTTP) source. It renders
 * nothing. */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context) { this(context, new DefaultHttpDataSource.Factory()); }

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }

    private final DataSource baseDataSource;
    private final List<TransferListener> transferListeners = new ArrayList<>();
    private DataSource dataSource;

    /**
     * The context is ignored here; media3 uses it to open asset, content and resource URIs.
     */
    public DefaultDataSource(Context context, DataSource baseDataSource) {
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        baseDataSource.addTransferListener(transferListener);
        transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only a missing or file scheme is opened locally; media3 also opens asset, content, data
        // and resource URIs with their own sources, where this stub hands them to the base source.
        if (scheme == null || "file".equals(scheme)) {
            FileDataSource file = new FileDataSource();
            for (TransferListener l : transferListeners) file.addTransferListener(l);
            dataSource = file;
        } else {
            dataSource = baseDataSource;
        }
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() { return dataSource == null ? null : dataSource.getUri(); }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource == null ? DataSource.super.getResponseHeaders() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }
}
