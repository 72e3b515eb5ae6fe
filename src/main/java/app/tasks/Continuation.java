/*
 * What App.onActivityResumed does after its premium check: on the main thread, the screen resumed
 * now is checked again, and a locked state (4) opens the premium screen. Mode 7 is the only mode.
 */
package app.tasks;

import android.app.Activity;

import app.ui.PremiumApi;

import com.kj.glassiptv.App;

public final class Continuation implements Runnable {
    public final int mode;

    public Continuation(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        Activity activity = App.resumedActivity;
        // The check may finish after the screen was left; only a resumed app screen is gated.
        if (activity != null && App.isAppActivity(activity) && PremiumApi.accessState(activity) == 4) {
            App.startPremiumIfNeeded(activity);
        }
    }
}
