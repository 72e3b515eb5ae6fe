/*
 * Rebuilds the VOD player and restarts playback at a given item and position.
 */
package app.ui;

import com.kj.glassiptv.VodPlayerActivity;

public final class VodSeekTask implements Runnable {
    public final VodPlayerActivity pa;
    public final int fallbackIdx;
    public final long retryPos;

    public VodSeekTask(VodPlayerActivity pa, int index, long retryPosMs) {
        this.pa = pa;
        this.fallbackIdx = index;
        this.retryPos = retryPosMs;
    }

    @Override
    public final void run() {
        // Does nothing once the player is null. Otherwise the old player is detached from the view
        // before a new one is set up.
        if (pa.player != null) {
            pa.playerView.setPlayer(null);
            pa.player.release();
            pa.setupPlayer();
            pa.playItems(fallbackIdx, retryPos);
        }
    }
}
