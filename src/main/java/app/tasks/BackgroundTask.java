/*
 * Premium check off the main thread (mode 11): asks the licence server through PremiumApi.activate,
 * then hands the continuation back to the main thread, whatever the outcome.
 */
package app.tasks;

import android.content.Context;

import app.ui.PremiumApi;

public final class BackgroundTask implements Runnable {
    public final Context context;
    public final Object continuation;
    public final int mode;

    public BackgroundTask(Context context, Object continuation, int mode) {
        this.context = context;
        this.continuation = continuation;
        this.mode = mode;
    }

    @Override
    public final void run() {
        PremiumApi.activate(context);
        PremiumApi.mainHandler.post((Runnable) continuation);
    }
}
