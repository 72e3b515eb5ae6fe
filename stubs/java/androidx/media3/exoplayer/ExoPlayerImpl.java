/* Plain stand-in for androidx.media3 (not served here): the player behind ExoPlayer.Builder.build(). It
 * renders nothing. Per player one loader thread opens the current media item through its media source's
 * DataSource.Factory (so the app's data sources, user agents and headers really run) and reads the bytes
 * and discards them: an HLS playlist is fetched and its segments read (a live one is fetched again),
 * anything else is read as one progressive stream. prepare() -> BUFFERING, first bytes -> READY and
 * onRenderedFirstFrame, all media read and played -> ENDED (or the next item), IOException -> IDLE and
 * onPlayerError. Listeners are called on the main looper. The position is a clock that runs while READY
 * and playWhenReady; since nothing is decoded, progressive bytes count as media time at a nominal 2 Mbit/s,
 * and HLS segments by their #EXTINF durations. */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    /** Media time a progressive byte stands for: the stand-in decodes nothing, so it assumes 2 Mbit/s. */
    static final long NOMINAL_BYTES_PER_SECOND = 250_000;

    /**
     * Listeners always run on the main looper in this stub, even when the player is built on
     * another looper thread; media3 uses the builder's looper, which by default is the building
     * thread's own.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final MediaSource.Factory mediaSourceFactory;
    private final long seekBackIncrementMs;
    private final long seekForwardIncrementMs;
    private final long bufferAheadMs;
    private final List<MediaSource> sources = new ArrayList<>();
    private int index;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean released;
    private float volume = 1f;
    private PlaybackException error;
    private VideoFrameMetadataListener videoFrameMetadataListener;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
    private Loader loader;
    // The position clock: basePositionMs, plus the time since clockStartMs while it runs (-1: stopped).
    private long basePositionMs;
    private long clockStartMs = -1;
    private volatile long durationMs = C.TIME_UNSET;
    private volatile long loadedMs;

    ExoPlayerImpl(Builder builder) {
        mediaSourceFactory = builder.mediaSourceFactory;
        seekBackIncrementMs = builder.seekBackIncrementMs;
        seekForwardIncrementMs = builder.seekForwardIncrementMs;
        bufferAheadMs = builder.loadControl instanceof DefaultLoadControl
                ? ((DefaultLoadControl) builder.loadControl).maxBufferMs : DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
    }

    // ---- clock (read by the loader thread too) ----

    private synchronized long clockPositionMs() {
        return basePositionMs + (clockStartMs < 0 ? 0 : SystemClock.elapsedRealtime() - clockStartMs);
    }

    private synchronized void setClockPositionMs(long positionMs) {
        basePositionMs = positionMs;
        if (clockStartMs >= 0) clockStartMs = SystemClock.elapsedRealtime();
    }

    private synchronized void updateClock() {
        boolean run = state == STATE_READY && playWhenReady;
        if (run && clockStartMs < 0) {
            clockStartMs = SystemClock.elapsedRealtime();
        } else if (!run && clockStartMs >= 0) {
            basePositionMs = clockPositionMs();
            clockStartMs = -1;
        }
    }

    // ---- state changes, all on the main looper ----

    private void setState(int newState) {
        if (newState == state) return;
        boolean wasPlaying = isPlaying();
        state = newState;
        updateClock();
        // Only the single callbacks are sent; this stub never calls onEvents, which media3 calls
        // after each batch of changes.
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        notifyIsPlaying(wasPlaying);
    }

    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) for (Listener l : listeners) l.onIsPlayingChanged(playing);
    }

    private void setLoading(boolean isLoading) {
        if (isLoading == loading) return;
        loading = isLoading;
        for (Listener l : listeners) l.onIsLoadingChanged(isLoading);
    }

    private void notifyTransition(int reason) {
        MediaItem item = getCurrentMediaItem();
        for (Listener l : listeners) l.onMediaItemTransition(item, reason);
    }

    private void cancelLoader() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        setLoading(false);
    }

    /** (Re)loads the current item from positionMs; an empty playlist ends at once. */
    private void startLoading(long positionMs) {
        cancelLoader();
        setClockPositionMs(positionMs);
        loadedMs = positionMs;
        if (sources.isEmpty()) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        loader = new Loader((BaseMediaSource) sources.get(index), positionMs);
        setLoading(true);
        loader.start();
    }

    private void setSources(List<MediaSource> newSources) {
        boolean hadItem = !sources.isEmpty();
        cancelLoader();
        sources.clear();
        sources.addAll(newSources);
        index = 0;
        durationMs = C.TIME_UNSET;
        if (hadItem || !sources.isEmpty()) notifyTransition(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        if (state != STATE_IDLE) startLoading(0);
        else setClockPositionMs(0);
    }

    private void onFirstData() {
        if (state == STATE_BUFFERING) setState(STATE_READY);
        // This fires on the first bytes of each load, so again after every seek or reload, and
        // also for audio-only media with no surface; media3 fires it when a video frame reaches
        // the output surface.
        for (Listener l : listeners) l.onRenderedFirstFrame();
    }

    private void onLoadFinished(long endMs) {
        durationMs = endMs;
        setLoading(false);
        if (state == STATE_BUFFERING) setState(STATE_READY);
    }

    private void onEnded() {
        loader = null;
        if (index + 1 < sources.size()) {
            index++;
            durationMs = C.TIME_UNSET;
            notifyTransition(MEDIA_ITEM_TRANSITION_REASON_AUTO);
            startLoading(0);
        } else {
            setClockPositionMs(durationMs == C.TIME_UNSET ? clockPositionMs() : durationMs);
            setState(STATE_ENDED);
        }
    }

    private void onLoadError(Exception cause) {
        loader = null;
        setLoading(false);
        PlaybackException e = new PlaybackException("Source error", cause, errorCodeFor(cause));
        Log.e("ExoPlayerImplInternal", "Playback error", e);
        boolean wasPlaying = isPlaying();
        boolean stateChanged = state != STATE_IDLE;
        state = STATE_IDLE;
        updateClock();
        error = e;
        for (Listener l : listeners) l.onPlayerError(e);
        // A listener may already have prepared again.
        if (stateChanged && state == STATE_IDLE) for (Listener l : listeners) l.onPlaybackStateChanged(STATE_IDLE);
        notifyIsPlaying(wasPlaying);
    }

    static int errorCodeFor(Throwable e) {
        if (e instanceof DataSourceException) return ((DataSourceException) e).reason;
        if (e instanceof ParserException) return ((ParserException) e).dataType == ParserException.DATA_TYPE_MANIFEST
                ? PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED : PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
        if (e instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        }
        if (e instanceof FileNotFoundException) return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    // ---- Player ----

    @Override public void addListener(Listener listener) { listeners.addIfAbsent(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        List<MediaSource> list = new ArrayList<>();
        for (MediaItem item : mediaItems) list.add(mediaSourceFactory.createMediaSource(item));
        setSources(list);
    }

    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItems(Collections.singletonList(mediaItem)); }

    @Override public void setMediaSource(MediaSource mediaSource) { setSources(Collections.singletonList(mediaSource)); }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
        sources.add(mediaSourceFactory.createMediaSource(mediaItem));
        if (sources.size() == 1) {
            index = 0;
            notifyTransition(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
            if (state != STATE_IDLE) startLoading(0);
        }
    }

    @Override public void clearMediaItems() { setSources(Collections.<MediaSource>emptyList()); }

    @Override public int getMediaItemCount() { return sources.size(); }

    @Override public MediaItem getMediaItemAt(int i) { return sources.get(i).getMediaItem(); }

    @Override public MediaItem getCurrentMediaItem() { return sources.isEmpty() ? null : sources.get(index).getMediaItem(); }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override
    public Timeline getCurrentTimeline() {
        final int windows = sources.size();
        return windows == 0 ? Timeline.EMPTY : new Timeline() {
            @Override public int getWindowCount() { return windows; }
        };
    }

    /**
     * Always empty, even when prepared; media3 lists the tracks of the loaded media.
     */
    @Override public Tracks getCurrentTracks() { return Tracks.EMPTY; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        // Listeners hear of every call, even one with equal parameters, and the parameters change
        // nothing that is loaded; media3 returns early when the new parameters equal the current
        // ones.
        for (Listener l : listeners) l.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public boolean isCommandAvailable(int command) {
        if (command == COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) {
            return !sources.isEmpty() && (state == STATE_READY || durationMs != C.TIME_UNSET);
        }
        // Every other command counts as available until release, whatever the playlist or state;
        // media3 derives the available commands from the timeline and the playback state.
        return !released;
    }

    @Override
    public void prepare() {
        if (state != STATE_IDLE || released) return;
        error = null;
        startLoading(clockPositionMs());
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) return;
        boolean wasPlaying = isPlaying();
        this.playWhenReady = playWhenReady;
        updateClock();
        for (Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        notifyIsPlaying(wasPlaying);
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    @Override public boolean isLoading() { return loading; }

    @Override public int getPlaybackState() { return state; }

    @Override public PlaybackException getPlayerError() { return error; }

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        // A negative index is silently ignored here; media3 throws IllegalArgumentException for
        // it.
        if (mediaItemIndex < 0 || (!sources.isEmpty() && mediaItemIndex >= sources.size())) return;
        if (mediaItemIndex != index) {
            index = mediaItemIndex;
            durationMs = C.TIME_UNSET;
            notifyTransition(MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
        long position = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) position = Math.min(position, durationMs);
        if (state == STATE_IDLE) setClockPositionMs(position);
        else startLoading(position);
    }

    @Override public void seekBack() { seekTo(Math.max(0, getCurrentPosition() - seekBackIncrementMs)); }

    @Override public void seekForward() { seekTo(getCurrentPosition() + seekForwardIncrementMs); }

    @Override public long getSeekBackIncrement() { return seekBackIncrementMs; }

    @Override public long getSeekForwardIncrement() { return seekForwardIncrementMs; }

    @Override
    public long getCurrentPosition() {
        long position = clockPositionMs();
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getBufferedPosition() {
        long buffered = loader == null ? getCurrentPosition() : Math.max(getCurrentPosition(), loadedMs);
        return durationMs == C.TIME_UNSET ? buffered : Math.min(buffered, durationMs);
    }

    @Override public long getTotalBufferedDuration() { return Math.max(0, getBufferedPosition() - getCurrentPosition()); }

    @Override public long getDuration() { return durationMs; }

    @Override
    public void setVolume(float volume) {
        volume = Math.max(0f, Math.min(1f, volume));
        if (volume == this.volume) return;
        this.volume = volume;
        for (Listener l : listeners) l.onVolumeChanged(volume);
    }

    @Override public float getVolume() { return volume; }

    @Override
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        // Stored only and never called, since nothing is decoded; media3 calls it ahead of each
        // rendered video frame.
        videoFrameMetadataListener = listener;
    }

    @Override
    public void stop() {
        cancelLoader();
        error = null;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        cancelLoader();
        released = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
        updateClock();
    }

    /** Reads the current item on its own thread; every result is posted to the main looper. */
    private final class Loader extends Thread {
        private final BaseMediaSource source;
        private final long startMs;
        private volatile boolean canceled;
        private boolean gotData;

        Loader(BaseMediaSource source, long startMs) {
            super("ExoPlayer:Loader");
            setDaemon(true);
            this.source = source;
            this.startMs = startMs;
        }

        void cancel() {
            canceled = true;
            interrupt();
        }

        private void post(final Runnable r) {
            handler.post(() -> {
                if (loader == this && !released) r.run();
            });
        }

        @Override
        public void run() {
            try {
                MediaItem.LocalConfiguration local = source.getMediaItem().localConfiguration;
                if (local == null) throw new FileNotFoundException("media item has no uri");
                final long endMs = source.isHls() ? loadHls(local.uri) : loadProgressive(local.uri);
                post(() -> onLoadFinished(endMs));
                // The end comes when the play position reaches the end of what was read.
                while (!canceled && clockPositionMs() < endMs) Thread.sleep(50);
                post(ExoPlayerImpl.this::onEnded);
            } catch (InterruptedException e) {
                // canceled
            } catch (Exception e) {
                if (!canceled) post(() -> onLoadError(e));
            }
        }

        private long loadProgressive(Uri uri) throws IOException, InterruptedException {
            long known = durationMs;
            // A seek becomes a byte offset at the nominal rate, so 10,000 ms gives byte 2,500,000.
            // With no known duration it reads from byte 0, yet positions still count from startMs.
            // media3 instead seeks within the media itself.
            long startByte = known == C.TIME_UNSET ? 0 : startMs * NOMINAL_BYTES_PER_SECOND / 1000;
            long read = readResource(new DataSpec(uri, startByte, C.LENGTH_UNSET), null, true);
            return startMs + read * 1000 / NOMINAL_BYTES_PER_SECOND;
        }

        private long loadHls(Uri playlistUri) throws IOException, InterruptedException {
            long lastSequence = -1;
            long mediaMs = 0;
            boolean first = true;
            while (true) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                readResource(new DataSpec(playlistUri), out, false);
                String[] lines = new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n");
                if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) {
                    throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
                }
                List<String> segments = new ArrayList<>();
                List<Long> durations = new ArrayList<>();
                long segmentMs = 0, targetMs = 6000, sequence = 0;
                boolean endList = false, variant = false;
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) variant = true;
                    else if (line.startsWith("#EXTINF:")) segmentMs = (long) (Double.parseDouble(line.substring(8).split(",")[0].trim()) * 1000);
                    else if (line.startsWith("#EXT-X-TARGETDURATION:")) targetMs = Long.parseLong(line.substring(22).trim()) * 1000;
                    else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) sequence = Long.parseLong(line.substring(22).trim());
                    else if (line.startsWith("#EXT-X-ENDLIST")) endList = true;
                    else if (!line.isEmpty() && !line.startsWith("#")) {
                        if (variant) break; // a multivariant playlist: play its first variant
                        segments.add(line);
                        durations.add(segmentMs);
                    }
                }
                if (variant) {
                    playlistUri = resolve(playlistUri, firstUriLine(lines));
                    continue;
                }
                if (first && endList) {
                    long total = 0;
                    for (long d : durations) total += d;
                    final long known = total;
                    post(() -> durationMs = known);
                }
                // A live playlist starts three segments from its end.
                int from = first && !endList ? Math.max(0, segments.size() - 3) : 0;
                for (int k = from; k < segments.size(); k++) {
                    if (sequence + k <= lastSequence) continue;
                    lastSequence = sequence + k;
                    long segmentEnd = mediaMs + durations.get(k);
                    if (segmentEnd > startMs || !endList) {
                        throttle();
                        readResource(new DataSpec(resolve(playlistUri, segments.get(k))), null, false);
                    }
                    mediaMs = segmentEnd;
                    loadedMs = endList ? Math.max(startMs, mediaMs) : startMs + mediaMs;
                }
                first = false;
                if (endList) return Math.max(startMs, mediaMs);
                // A live playlist is fetched again every half target duration, at least 500 ms,
                // whether or not it changed; for example, a 6 s target gives 3000 ms. media3 waits
                // a full target duration after a changed playlist.
                Thread.sleep(Math.max(500, targetMs / 2));
            }
        }

        private String firstUriLine(String[] lines) {
            for (String raw : lines) {
                String line = raw.trim();
                if (!line.isEmpty() && !line.startsWith("#")) return line;
            }
            return "";
        }

        private Uri resolve(Uri base, String reference) {
            return Uri.parse(java.net.URI.create(base.toString()).resolve(reference.replace(" ", "%20")).toString());
        }

        private void throttle() throws InterruptedException {
            while (loadedMs > clockPositionMs() + bufferAheadMs) {
                if (canceled) throw new InterruptedException();
                Thread.sleep(50);
            }
        }

        /** Reads one resource through a fresh DataSource; keeps the bytes in out, else discards them. */
        private long readResource(DataSpec spec, ByteArrayOutputStream out, boolean progressive)
                throws IOException, InterruptedException {
            DataSource dataSource = source.getDataSourceFactory().createDataSource();
            try {
                long length = dataSource.open(spec);
                if (progressive && length != C.LENGTH_UNSET) {
                    // The duration comes from the byte length, not the media: a 5,000,000-byte
                    // stream opened at position 0 gives 5,000,000 * 1000 / 250,000 = 20,000 ms,
                    // whatever it holds. media3 reads the duration from the container.
                    final long known = (spec.position + length) * 1000 / NOMINAL_BYTES_PER_SECOND;
                    post(() -> durationMs = known);
                }
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                while (true) {
                    if (canceled) throw new InterruptedException();
                    int n = dataSource.read(buffer, 0, buffer.length);
                    if (n == C.RESULT_END_OF_INPUT) return total;
                    if (n <= 0) continue;
                    total += n;
                    if (out != null) {
                        out.write(buffer, 0, n);
                        continue;
                    }
                    if (!gotData) {
                        gotData = true;
                        post(ExoPlayerImpl.this::onFirstData);
                    }
                    if (progressive) {
                        loadedMs = startMs + total * 1000 / NOMINAL_BYTES_PER_SECOND;
                        throttle();
                    }
                }
            } finally {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
