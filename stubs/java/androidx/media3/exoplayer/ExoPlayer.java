/* Plain stand-in for androidx.media3 (not served here): media3's ExoPlayer interface and its Builder.
 * build() returns the stand-in player (ExoPlayerImpl), which renders nothing. */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public interface ExoPlayer extends Player {
    final class Builder {
        final Context context;
        final RenderersFactory renderersFactory;
        MediaSource.Factory mediaSourceFactory;
        LoadControl loadControl;
        long seekBackIncrementMs = 5000;
        long seekForwardIncrementMs = 15000;

        public Builder(Context context) { this(context, new DefaultRenderersFactory(context)); }

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) { this.loadControl = loadControl; return this; }

        public Builder setSeekBackIncrementMs(long seekBackIncrementMs) {
            // Zero or negative values are kept here; media3 throws IllegalArgumentException unless
            // the increment is positive.
            this.seekBackIncrementMs = seekBackIncrementMs;
            return this;
        }

        public Builder setSeekForwardIncrementMs(long seekForwardIncrementMs) {
            this.seekForwardIncrementMs = seekForwardIncrementMs;
            return this;
        }

        public ExoPlayer build() {
            if (mediaSourceFactory == null) mediaSourceFactory = new DefaultMediaSourceFactory(context);
            if (loadControl == null) loadControl = new DefaultLoadControl();
            // Calling build() twice yields two players here; media3 throws IllegalStateException
            // on the second call.
            return new ExoPlayerImpl(this);
        }
    }

    void setMediaSource(MediaSource mediaSource);

    void setVideoFrameMetadataListener(VideoFrameMetadataListener listener);
}
