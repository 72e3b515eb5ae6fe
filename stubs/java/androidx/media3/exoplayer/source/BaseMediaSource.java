/* Plain stand-in for androidx.media3 (not served here): media3's BaseMediaSource. Here a media source is
 * the media item plus the DataSource.Factory that opens it; the stand-in player reads it through that
 * factory (as an HLS playlist or as progressive bytes). It renders nothing. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public abstract class BaseMediaSource implements MediaSource {
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final boolean hls;

    BaseMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, boolean hls) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.hls = hls;
    }

    @Override
    public MediaItem getMediaItem() { return mediaItem; }

    /** Stand-in hook: the factory the player opens this source's URIs with. */
    public DataSource.Factory getDataSourceFactory() { return dataSourceFactory; }

    /** Stand-in hook: true when the source is an HLS playlist. */
    public boolean isHls() { return hls; }
}
