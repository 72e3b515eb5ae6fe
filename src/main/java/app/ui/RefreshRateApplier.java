/*
 * Posted by RefreshRateMatcher to save a detected frame rate and apply it on the main looper.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

public final class RefreshRateApplier implements Runnable {
    public final RefreshRateMatcher matcher;

    public RefreshRateApplier(RefreshRateMatcher refreshRateMatcher, float f) {
        this.matcher = refreshRateMatcher;
        this.rate = f;
    }

    @Override
    public final void run() {
        Activity activity = this.matcher.activity;
        // Does nothing for an activity that is finishing.
        if (activity.isFinishing()) {
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        // The smooth_motion setting is checked again when the task runs. The rate is stored as
        // match_rate_last, which restoreSavedRefreshRate reads, before the display mode is
        // changed.
        if (ProviderStore.getAppPrefs(activity).getBoolean("smooth_motion", false)) {
            applicationContext.getSharedPreferences("app", 0).edit().putFloat("match_rate_last", this.rate).apply();
            RefreshRateMatcher.applyRefreshRate(activity, this.rate);
        }
    }

    public final float rate;
}
