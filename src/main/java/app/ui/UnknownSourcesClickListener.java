/*
 * Dialog button handler that opens the system screen for letting this app install unknown apps,
 * and shows a toast instead if starting that screen throws.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public UnknownSourcesClickListener(Activity activity) {
        this.activity = activity;
        // useArabic is always false, so the toast always uses the English text.
        this.useArabic = false;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = this.activity;
        try {
            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            UpdateManager.showToast(activity, this.useArabic ? "افتح الإعدادات من الشاشة الرئيسية" : "Open Settings from the Fire TV home screen");
        }
    }

    public final boolean useArabic;
}
