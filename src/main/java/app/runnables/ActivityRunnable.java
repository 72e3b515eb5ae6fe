/*
 * Background step with three values and a mode. Mode 10 runs on VodPlayerActivity's "replay-probe"
 * thread: it probes the recording's candidate addresses in order with the chosen user agent and
 * posts UiRunnable with the first one that answers as a stream (HLS when the probe found a
 * playlist), or with null when none does.
 */
package app.runnables;

import app.ui.RecordingManager;
import app.ui.UiRunnable;

import com.kj.glassiptv.VodPlayerActivity;

import java.util.HashSet;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActivityRunnable(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (mode) {
            case 10:
            default: {
                VodPlayerActivity activity = (VodPlayerActivity) first;
                String[] candidates = (String[]) second;
                String userAgent = (String) third;
                HashSet<String> failedHosts = new HashSet<>();
                String found = null;
                int style = 0;
                for (int i = 0; i < candidates.length && found == null; i++) {
                    style = RecordingManager.probeStyle(activity, activity.getProviderKey(), i + 1, userAgent, candidates[i], failedHosts);
                    if (style != 0) found = candidates[i];
                }
                activity.uiHandler.post(new UiRunnable(activity, found, style == 2));
            }
        }
    }
}
