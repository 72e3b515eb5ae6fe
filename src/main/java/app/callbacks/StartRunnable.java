/*
 * A periodic job chosen by kind. Kind 8 is the replay screen's ticker: it refreshes the position
 * and progress bar and runs again a second later, until the screen removes its callbacks.
 */
package app.callbacks;

import com.kj.glassiptv.ReplayActivity;

public final class StartRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public StartRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8: {
                ReplayActivity activity = (ReplayActivity) target;
                activity.updateProgress();
                activity.handler.postDelayed(this, 1000L);
                break;
            }
        }
    }
}
