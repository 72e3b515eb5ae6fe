/*
 * Registers itself as lifecycle callbacks for every activity in the process, keeping a static list
 * of created activities and the one currently resumed. Each resume of an app activity checks
 * premium access. State 4 opens PremiumActivity at once. Otherwise, with a licence server set, it
 * may hand a background check, with the continuation, to PremiumApi's executor; the check is
 * throttled to once a minute and skipped while a recent ok_at is still fresh. Every other path
 * runs the continuation directly.
 */
package com.kj.glassiptv;

import app.tasks.BackgroundTask;

import app.tasks.Continuation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.ui.PremiumApi;

import java.util.ArrayList;

/**
 * Tracks the live and the resumed activities and raises the premium gate
 * whenever one of the app's own activities is resumed without access.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Activity class names must start with this prefix, so activities from other packages are
     * never gated.
     */
    public static final String packagePrefix = App.class.getPackage().getName() + ".";
    public static final ArrayList<Activity> activities = new ArrayList<>();
    public static Activity resumedActivity;

    /** Everything belonging to our app except the gate itself. */
    public static boolean isAppActivity(Activity a) {
        return !(a instanceof PremiumActivity) && a.getClass().getName().startsWith(packagePrefix);
    }

    /** Raises the gate unless one is already open and not finishing. */
    public static void startPremiumIfNeeded(Activity a) {
        for (Activity other : activities) {
            // Scanning the live list prevents stacking: resuming an activity while a gate is still
            // open starts no second PremiumActivity.
            if (other instanceof PremiumActivity && !other.isFinishing()) return;
        }
        a.startActivity(new Intent(a, PremiumActivity.class)
                .putExtra("locked", true)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override public final void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override public final void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
    @Override public final void onActivityStarted(Activity a) {}

    @Override public final void onActivityResumed(Activity a) {
        resumedActivity = a;
        // Activities outside the app, and the gate itself, only update resumedActivity.
        if (!isAppActivity(a)) return;

        if (PremiumApi.accessState(a) == 4) {
            startPremiumIfNeeded(a);
            return;
        }
        Continuation continuation = new Continuation(7);
        Context appContext = a.getApplicationContext();
        // Without a licence server address no check is scheduled and the flow proceeds at once.
        if (!PremiumApi.serverUrl(appContext).isEmpty()) {
            SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences("premium", 0);
            long now = System.currentTimeMillis();
            // Checks are attempted at most once a minute.
            if (now - prefs.getLong("tried_at", 0L) >= 60000L) {
                int state = PremiumApi.accessState(appContext);
                // States 1 and 4 never reuse an earlier success and always schedule a check.
                if (state != 1 && state != 4) {
                    // A recent successful check is reused: for 6 hours, or for 30 minutes
                    // when less than a day of access remains.
                    long maxAge = prefs.getLong(state == 3 ? "premium_until" : "trial_ends", 0L)
                            - PremiumApi.serverTime(appContext) < 86400000L ? 1800000L : 21600000L;
                    if (now - prefs.getLong("ok_at", 0L) <= maxAge) {
                        continuation.run();
                        return;
                    }
                }
                // On this path the continuation is handed to the background task instead of
                // proceeding here.
                BackgroundTask task = new BackgroundTask(appContext, continuation, 11);
                PremiumApi.executor.execute(task);
                return;
            }
        }
        continuation.run();
    }

    @Override public final void onActivityPaused(Activity a) { if (resumedActivity == a) resumedActivity = null; }
    @Override public final void onActivityStopped(Activity a) {}
    @Override public final void onActivitySaveInstanceState(Activity a, Bundle b) {}

    @Override public final void onActivityDestroyed(Activity a) {
        activities.remove(a);
        if (resumedActivity == a) resumedActivity = null;
    }
}
