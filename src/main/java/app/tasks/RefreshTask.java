/*
 * A screen's repeating refresh, posted on the screen's main handler while it is resumed.
 * Mode 6: PremiumActivity asks for its state and linking code again every 30 seconds.
 * Mode 7: RecordingsActivity reloads its list (sizes, progress, states) every 3 seconds.
 */
package app.tasks;

import com.kj.glassiptv.PremiumActivity;
import com.kj.glassiptv.RecordingsActivity;

public final class RefreshTask implements Runnable {
    public final Object screen;
    public final int mode;

    public RefreshTask(Object screen, int mode) {
        this.screen = screen;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 6: {
                PremiumActivity activity = (PremiumActivity) screen;
                if (activity.resumed) {
                    activity.updateCode(false);
                    activity.mainHandler.postDelayed(this, 30000L);
                }
                return;
            }
            case 7: {
                RecordingsActivity activity = (RecordingsActivity) screen;
                activity.reloadItems();
                activity.handler.postDelayed(this, 3000L);
                return;
            }
            default:
                return;
        }
    }
}
