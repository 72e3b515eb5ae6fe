/*
 * Action 0 starts a pending seek, action 1 hides the info and controls overlay, and any other
 * value hides the hint.
 */
package app.ui;

import android.view.View;

import com.kj.glassiptv.ReplayActivity;

/** UI actions run for ReplayActivity, chosen by action code. */
public final class ReplayActionRunnable implements Runnable {
    public final ReplayActivity activity;
    public final int action;

    public ReplayActionRunnable(ReplayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0 -> {
                // -1 marks that no seek is pending; clearing it before playback means a repeated
                // post of action 0 does nothing.
                long p = activity.target;
                activity.target = -1L;
                if (p >= 0) activity.seekTo(p);
            }
            case 1 -> {
                // While playback is paused, the hide request is ignored.
                if (!activity.paused) {
                    activity.titleView.setVisibility(View.GONE);
                    activity.controlsView.setVisibility(View.GONE);
                }
            }
            default -> activity.messageView.setVisibility(View.GONE);
        }
    }
}
