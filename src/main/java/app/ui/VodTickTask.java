/*
 * Repeating UI tick for the video player activity: kind 0 saves progress every 10 s, and any other
 * kind checks every 2 s until playback runs, then hides the controls.
 */
package app.ui;

import com.kj.glassiptv.VodPlayerActivity;

public final class VodTickTask implements Runnable {
    public final int kind;
    public final VodPlayerActivity activity;

    public VodTickTask(VodPlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        VodPlayerActivity activity = this.activity;
        switch(kind) {
            case 0:
                activity.saveProgress();
                // Reposting this same instance keeps the save loop running until it is removed
                // from uiHandler.
                activity.uiHandler.postDelayed(this, 10000L);
                break;
            default:
                // hide the controls once the player is ready, else look again later
                if (activity.player != null) {
                    if (activity.player.isPlaying()) {
                        activity.playerView.hideController();
                    } else {
                        activity.uiHandler.postDelayed(this, 2000L);
                    }
                }
                break;
        }
    }
}
