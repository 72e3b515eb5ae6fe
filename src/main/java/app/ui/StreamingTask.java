/*
 * Runs one of two refresh actions on a StreamingActivity. Mode 0 only reruns onQueryChanged; any
 * other mode first cancels pending pageListener callbacks and clears lastQuery.
 */
package app.ui;

import com.kj.glassiptv.StreamingActivity;

public final class StreamingTask implements Runnable {
    
    public final int mode;
    
    public final StreamingActivity activity;
    
    public StreamingTask(final StreamingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final StreamingActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.onQueryChanged();
                break;
            }
            default: {
                // Removing the queued pageListener callbacks keeps an earlier scheduled one from
                // running after this refresh.
                activity.mainHandler.removeCallbacks(activity.pageListener);
                activity.lastQuery = "";
                activity.onQueryChanged();
                break;
            }
        }
    }
}
