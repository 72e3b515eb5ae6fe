/* Plain stand-in for androidx.media3 (not served here): media3's Player interface and Player.Listener,
 * the members this app calls. It renders nothing. */
package androidx.media3.common;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_STOP = 3;
    int COMMAND_SEEK_TO_DEFAULT_POSITION = 4;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_SET_TRACK_SELECTION_PARAMETERS = 29;

    /**
     * Lacks the three-argument onPositionDiscontinuity and onEvents that media3's Player.Listener
     * also declares.
     */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onIsLoadingChanged(boolean isLoading) {}
        default void onPlayerError(PlaybackException error) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onRenderedFirstFrame() {}
        default void onVolumeChanged(float volume) {}
        @Deprecated
        default void onPositionDiscontinuity(int reason) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
        default void onMetadata(Metadata metadata) {}
        @Deprecated
        default void onCues(List<Cue> cues) {}
        default void onCues(CueGroup cueGroup) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems);
    void setMediaItem(MediaItem mediaItem);
    void addMediaItem(MediaItem mediaItem);
    void clearMediaItems();
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    Timeline getCurrentTimeline();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    boolean isCommandAvailable(int command);

    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();
    boolean isLoading();
    int getPlaybackState();
    PlaybackException getPlayerError();

    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    void seekBack();
    void seekForward();
    long getSeekBackIncrement();
    long getSeekForwardIncrement();
    long getCurrentPosition();
    long getBufferedPosition();
    long getTotalBufferedDuration();
    long getDuration();

    void setVolume(float volume);
    float getVolume();

    void stop();
    void release();

    /**
     * Empty in this stub; media3's PositionInfo carries the media item index, positions and ad
     * indices of a playback position.
     */
    final class PositionInfo {}
}
