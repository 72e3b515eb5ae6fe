/*
 * Collects result batches into the player's pendingFocusRequests and runs focusTask once batches
 * stop arriving.
 */
package app.ui;

import com.kj.glassiptv.PlayerActivity;

import java.util.ArrayList;

public final class ResultsAppender implements ListCallback {
    public final PlayerActivity activity;

    public ResultsAppender(PlayerActivity pa) {
        this.activity = pa;
    }

    @Override
    public void onResults(ArrayList r) {
        PlayerActivity pa = this.activity;
        pa.pendingFocusRequests.addAll(r);
        // Removing and then reposting restarts the 500 ms wait, so batches that arrive closer
        // together than that lead to a single run.
        pa.handler.removeCallbacks(pa.focusTask);
        pa.handler.postDelayed(pa.focusTask, 500L);
    }
}
