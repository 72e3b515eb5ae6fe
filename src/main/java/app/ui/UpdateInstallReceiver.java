/*
 * Handles the installer's status broadcast in three ways. A confirmation request is launched;
 * success or a user abort ends silently; any other outcome clears the reopen marker and shows a
 * toast.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the result of the in-app installer session. When the system
 *  needs a user confirmation it hands us an intent to launch; we start
 *  it so the confirm prompt appears. Failures other than a user abort
 *  are reported with a toast. */
public final class UpdateInstallReceiver extends BroadcastReceiver {

    public final boolean arabic = false;

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // A missing status extra counts as a generic failure, so it reaches the toast.
        int status = intent.getIntExtra(
                android.content.pm.PackageInstaller.EXTRA_STATUS,
                android.content.pm.PackageInstaller.STATUS_FAILURE);
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no activity task, so the new-task flag is needed to start
                // the prompt.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); }
                catch (Exception e) { UpdateManager.showToast(ctx, e.toString()); }
            }
            // Returning before the preference edit means a pending confirmation keeps the reopen
            // marker.
            return;
        }
        if (status != PackageInstaller.STATUS_SUCCESS) {
            // Not installed: drop the pending reopen marker.
            ctx.getSharedPreferences("updates", Context.MODE_PRIVATE)
                    .edit().remove("reopen").apply();
        }
        if (status == PackageInstaller.STATUS_SUCCESS
                || status == PackageInstaller.STATUS_FAILURE_ABORTED) return;
        String msg = intent.getStringExtra(
                android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
        // The system's status message, when present, is appended after a colon.
        UpdateManager.showToast(ctx, (arabic ? "لم يتم تثبيت التحديث" : "The update didn't install")
                + (msg == null ? "" : ": " + msg));
    }
}
