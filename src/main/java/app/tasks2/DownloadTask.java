/*
 * Downloads an update's APK on the "update-download" thread (mode 1) and hands it to the system
 * installer. The file goes to the cache directory while the progress dialog follows the percentage;
 * a Cancel sets cancelled[0] and the download stops. Before the install session is committed, the
 * install receiver is registered and the current screen is written to the "updates" preferences as
 * "reopen", so RecordReceiver can open it again after the package is replaced. The installer's
 * answer arrives as the <package>.UPDATE_STATUS broadcast. Every path ends with UpdateWorker mode 2
 * on the main thread, which clears UpdateManager.checking, closes the dialog and reports an error.
 */
package app.tasks2;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.ui.ActionRunnable;
import app.ui.ReleaseInfo;
import app.ui.UpdateManager;
import app.ui.UpdateWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class DownloadTask implements Runnable {
    public final Context context;
    public final ReleaseInfo release;
    public final boolean[] cancelled;
    public final ProgressDialog progressDialog;
    public final Activity activity;
    public final int mode;

    public DownloadTask(Context context, ReleaseInfo release, boolean[] cancelled, ProgressDialog progressDialog, Activity activity, int mode) {
        this.context = context;
        this.release = release;
        this.cancelled = cancelled;
        this.progressDialog = progressDialog;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        String error = null;
        File apk = new File(ctx.getCacheDir(), "update.apk");
        try {
            HttpURLConnection conn = UpdateManager.openUrl(release.downloadUrl, null);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                // The release's size stands in when the server sends no length.
                long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : release.size;
                long done = 0;
                int shown = -1;
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled[0]) break;
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (percent != shown) {
                        shown = percent;
                        UpdateManager.mainHandler.post(new ActionRunnable(percent, 5, progressDialog));
                    }
                }
            } finally {
                conn.disconnect();
            }
            if (!cancelled[0]) {
                UpdateManager.registerInstallReceiver(ctx);
                ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                        .putString("reopen", activity.getClass().getName())
                        .putLong("reopen_at", System.currentTimeMillis()).commit();
                PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setSize(apk.length());
                int sessionId = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                        session.fsync(out);
                    }
                    String pkg = ctx.getPackageName();
                    // The action matches the filter of UpdateManager.registerInstallReceiver.
                    PendingIntent status = PendingIntent.getBroadcast(ctx, 0,
                            new Intent(pkg + ".UPDATE_STATUS").setPackage(pkg),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(status.getIntentSender());
                }
            }
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        if (cancelled[0]) apk.delete();
        UpdateManager.mainHandler.post(new UpdateWorker(progressDialog, error, ctx));
    }
}
