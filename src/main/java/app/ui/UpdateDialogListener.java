/*
 * Handles the confirm button of the update prompt. When the app may install packages, it shows a
 * progress dialog and starts a background download of the chosen release. Otherwise it explains
 * how to allow installs and offers to open the settings. The progress dialog, a shared cancel flag
 * and the activity are all handed to DownloadTask, which runs on its own thread named
 * update-download.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import app.tasks2.DownloadTask;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final ReleaseInfo release;
    public final boolean arabic = false;

    public UpdateDialogListener(Activity activity, ReleaseInfo release) {
        this.activity = activity;
        this.release = release;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity act = this.activity;
        ReleaseInfo rel = this.release;
        boolean arab = this.arabic;
        // Before API 26 there is no per-app install permission, so the download always proceeds;
        // from API 26 on it proceeds only when canRequestPackageInstalls grants it.
        if (Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls()) {
            final Context appCtx = act.getApplicationContext();
            // A one-element array, so the Cancel button's listener and the download thread share
            // one mutable flag.
            final boolean[] cancelled = new boolean[]{false};
            final ProgressDialog pd = new ProgressDialog(act, android.R.style.Theme_DeviceDefault_Dialog_Alert);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle(arab ? "جارٍ تنزيل التحديث…" : "Downloading the update…");
            pd.setMax(100);
            // A max of 100 and a null number format leave the bar showing only a percentage, not
            // an x/y count.
            pd.setProgressNumberFormat(null);
            pd.setCancelable(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, arab ? "إلغاء" : "Cancel", new DialogClickListener(cancelled, 5));
            pd.show();
            // Set before the thread starts, so UpdateManager skips new checks while the download
            // runs.
            UpdateManager.checking = true;
            new Thread(new DownloadTask(appCtx, rel, cancelled, pd, act, 1), "update-download").start();
            return;
        }
        String appContext = String.valueOf((Object) act.getApplicationInfo().loadLabel(act.getPackageManager()));
        AlertDialog.Builder builderT = new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(arab ? "اسمح بتثبيت التحديثات" : "Allow updates");
        StringBuilder builderA = new StringBuilder();
        builderT.setMessage(arab ? builderA.append("اسمح لـ ").append(appContext).append(" بتثبيت التطبيقات:\nالإعدادات › My Fire TV › Developer options › Install unknown apps › ").append(appContext).append(" › On\nثم اختر «حدّث الآن» مرة أخرى.").toString() : builderA.append("Let ").append(appContext).append(" install apps:\nSettings › My Fire TV › Developer options › Install unknown apps › ").append(appContext).append(" › On\nThen choose Update now again.").toString()).setPositiveButton(arab ? "فتح الإعدادات" : "Open settings", new UnknownSourcesClickListener(act)).setNegativeButton(arab ? "إلغاء" : "Cancel", null).show();
    }
}
