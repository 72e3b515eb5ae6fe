/*
 * Wraps another DataSource and passes every call straight to it, except open, which opens upstream
 * but discards the length upstream returns.
 */
package app.ui;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

public final class ForwardingDataSource implements DataSource {
    public final DataSource upstream;

    public ForwardingDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        upstream.open(dataSpec);
        // Callers always get -1 here, whatever length upstream resolved for the DataSpec.
        return -1L;
    }

    @Override
    public int read(byte[] bArr, int i, int i2) throws IOException {
        // Reads return upstream's byte counts unchanged, including any end-of-input value.
        return upstream.read(bArr, i, i2);
    }
}
