/* Plain stand-in for androidx.media3 (not served here): media3's DefaultMediaSourceFactory. It picks HLS
 * for the HLS MIME type or a .m3u8 path, else progressive, and opens both through its DataSource.Factory.
 * It renders nothing. */
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.Locale;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) { this(new DefaultDataSource.Factory(context)); }

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this(dataSourceFactory, new DefaultExtractorsFactory());
    }

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        MediaItem.LocalConfiguration local = mediaItem.localConfiguration;
        String path = local == null || local.uri.getPath() == null ? "" : local.uri.getPath().toLowerCase(Locale.ROOT);
        boolean hls = local != null && ("application/x-mpegURL".equals(local.mimeType) || path.endsWith(".m3u8"));
        if (!hls) return new ProgressiveMediaSource(mediaItem, dataSourceFactory);
        return new BaseMediaSource(mediaItem, dataSourceFactory, true) {};
    }
}
