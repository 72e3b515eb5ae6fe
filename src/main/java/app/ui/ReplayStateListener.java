/*
 * Keeps no state of its own; both callbacks act only on the ReplayActivity given to the
 * constructor, reading its position and changing its message view, paused flag and lifecycle.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.kj.glassiptv.ReplayActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Player listener for the replay screen: hides the message once playback is ready, closes
 * the screen when playback ends, and on an error offers to try again from the current
 * position.
 */
public final class ReplayStateListener implements Player.Listener {
    public final ReplayActivity activity;

    public ReplayStateListener(ReplayActivity a) {
        this.activity = a;
    }

    /**
     * Only states 3 and 4 are acted on; every other value passes through both checks and does
     * nothing.
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        ReplayActivity activity = this.activity;
        if (playbackState == 3 /* STATE_READY */) {
            activity.messageView.setVisibility(View.GONE);
        }
        if (playbackState == 4 /* STATE_ENDED */) {
            activity.finish();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Log.w("GlassIPTV", "replay error " + error.getErrorCodeName());
        ReplayActivity activity = this.activity;
        // The position is read when the error arrives, so the prompt names the point where
        // playback stopped.
        activity.showMessage(
                "The recording stopped.\n" + "Press OK to try again from "
                + TimeFormat.formatTime(activity, activity.getCurrentPosition())
                + ", or BACK to exit.");
        activity.paused = true;
    }
}
