/*
 * Runs delayed UI and playback steps for the VOD player, picked by action. It can change the hint
 * label, retry with an alternate link, clear the controls flag, repair focus, restart the
 * seek-clear timer, hide the seek label, or replay from the saved start.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.kj.glassiptv.VodPlayerActivity;

public final class VodPlayerTask implements Runnable {
    public final int action;
    public final VodPlayerActivity activity;

    public VodPlayerTask(VodPlayerActivity vodPlayerActivity, int action) {
        this.action = action;
        this.activity = vodPlayerActivity;
    }

    @Override
    public final void run() {
        VodPlayerActivity actNow = this.activity;
        switch(action) {
            case 0:
                actNow.hintLabel.setVisibility(8);
                break;
            case 1:
                // The fallback runs at most once, because altUrl is cleared as it becomes the only
                // url. The player is detached from its view and rebuilt before playback restarts
                // at item 0, position 0.
                if (actNow.altUrl != null && !actNow.replayMode && actNow.player != null) {
                    Log.w("GlassIPTV", "replay: no answer from link style 1, trying style 2");
                    actNow.urls = new String[]{actNow.altUrl};
                    actNow.altUrl = null;
                    actNow.playerView.setPlayer(null);
                    actNow.player.release();
                    actNow.setupPlayer();
                    actNow.playItems(0, 0L);
                }
                break;
            case 2:
                actNow.controlsShown = false;
                break;
            case 3:
                View focused = actNow.getCurrentFocus();
                // Focus goes to the settings button when nothing is focused, when the focused view
                // is not shown, or when controls are shown and focus sits outside the settings
                // button's parent.
                if (focused == null || !focused.isShown() || (actNow.controlsShown && focused.getParent() != actNow.settingsButton.getParent())) {
                    actNow.settingsButton.requestFocus();
                }
                break;

            case 4:
                // Each call cancels any pending seek and pushes clearSeekRunnable back to 1.5 s
                // from now.
                actNow.cancelPendingSeek();
                actNow.uiHandler.removeCallbacks(actNow.clearSeekRunnable);
                actNow.uiHandler.postDelayed(actNow.clearSeekRunnable, 1500L);
                break;
            case 5: actNow.seekLabel.setVisibility(View.GONE); break;
            default:
                // Skipped once the player has been released to null.
                if (actNow.player != null) {
                    actNow.playItems(actNow.startIndex, actNow.startPosition);
                }

        }
    }
}
