/*
 * Packs three background jobs into one Runnable, chosen by which constructor is used. Mode 0
 * requests an Xtream catalog for an account. Mode 1 fetches the latest release and posts the
 * outcome to the main thread. Mode 2 finishes an update download on the UI side. The untyped
 * target, extra and context fields hold different types in each mode and run casts them back, so
 * each mode works only with the fields set by its own constructor.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

public final class UpdateWorker implements Runnable {
    
    public final int mode;
    
    public final Object target;
    
    public final Serializable extra;
    
    public final Object context;
    
    public final boolean force;
    
    public UpdateWorker(final ProgressDialog target, final String extra, final Context context) {
        // This constructor always sets force to false.
        this.mode = 2;
        this.target = target;
        this.extra = extra;
        this.context = context;
        this.force = false;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final AccountManager accountManager = (AccountManager)this.target;
                final CallbackDispatcher callbackDispatcher = new CallbackDispatcher((Object[])this.extra, (CountDownLatch)this.context, 0);
                XtreamCatalog.requestCatalog(accountManager.context, this.force, callbackDispatcher);
                return;
            }
            case 1: {
                ReleaseInfo latestRelease = null;
                try {
                    // Any fetch failure is swallowed and leaves latestRelease null, which is
                    // passed on to UpdateCheckTask as is.
                    latestRelease = UpdateManager.fetchLatestRelease((String)this.target, (String)this.extra);
                }
                catch (Exception ex) {}
                UpdateManager.mainHandler.post(new UpdateCheckTask((Activity)this.context, latestRelease, this.force));
                return;
            }
            default: {
                final ProgressDialog progressDialog = (ProgressDialog)this.target;
                final String s = (String)this.extra;
                final Context context = (Context)this.context;
                final boolean force = this.force;
                UpdateManager.checking = false;
                try {
                    // Any exception from dismiss is ignored, so the toast below can still show.
                    progressDialog.dismiss();
                }
                catch (Exception ex2) {}
                // A toast appears only for a non-null message, built as a fixed prefix followed by
                // that message.
                if (s != null) {
                    String s2;
                    if (force) {
                        s2 = "\u062a\u0639\u0630\u0631 \u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b: ";
                    }
                    else {
                        s2 = "The update didn't download: ";
                    }
                    UpdateManager.showToast(context, s2.concat(s));
                }
                return;
            }
        }
    }
    
    public UpdateWorker(final AccountManager target, final boolean force, final Object[] extra, final CountDownLatch context) {
        this.mode = 0;
        this.target = target;
        this.force = force;
        this.extra = extra;
        this.context = context;
    }
    
    public UpdateWorker(final String target, final String extra, final Activity context, final boolean force) {
        this.mode = 1;
        this.target = target;
        this.extra = extra;
        this.context = context;
        this.force = force;
    }
}
