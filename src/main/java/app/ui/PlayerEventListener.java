/*
 * Player listener of the live TV screen. Errors and the end of a live stream go to
 * PlayerActivity.onPlaybackError, which reconnects or explains. Entering buffering stamps
 * bufferingSince for the stall watchdog (PlayerTicker 1); reaching ready clears a "retry" banner
 * and the watchdog's escalation count.
 */
package app.ui;

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.kj.glassiptv.PlayerActivity;

public final class PlayerEventListener implements Player.Listener {
    public final PlayerActivity activity;

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        activity.playbackFailed = true;
        PlayerActivity.onPlaybackError(activity, error);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            PlayerActivity.onPlaybackError(activity, null);
        } else if (state == Player.STATE_BUFFERING) {
            activity.bufferingSince = SystemClock.uptimeMillis();
        } else if (state == Player.STATE_READY) {
            activity.channelRetries = 0;
            if ("retry".equals(activity.errorBanner.getTag())) {
                activity.hideStatus();
            }
        }
    }
}
