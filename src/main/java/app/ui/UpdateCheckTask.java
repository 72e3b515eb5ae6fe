/*
 * Applies the result of one of two requests to an activity, with kind choosing the branch. Kind 0
 * receives a code for PremiumActivity, records it with a timestamp, refreshes the premium access
 * state and views, and shows toasts or an offline status. Kind 1 receives a ReleaseInfo and
 * compares its tag with the installed version. It then shows an update dialog, a latest-version
 * message, or nothing. Both branches first clear their in-progress flag and stop if the activity
 * is finishing or destroyed, so a late result never touches a dead window.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.kj.glassiptv.PremiumActivity;

import java.util.Locale;

public final class UpdateCheckTask implements Runnable {
    public final int kind;
    public final Activity activity;
    /**
     * Holds a String code for kind 0 and a ReleaseInfo for kind 1; run casts it according to kind.
     */
    public final Object updateInfo;
    public final boolean fromUser;
    /**
     * Kind 0 uses this flag to add extra toasts.
     */
    public final boolean verbose;

    public UpdateCheckTask(PremiumActivity premiumActivity, String code, boolean fromUser, boolean verbose) {
        this.kind = 0;
        this.activity = premiumActivity;
        this.updateInfo = code;
        this.fromUser = fromUser;
        this.verbose = verbose;
    }

    public UpdateCheckTask(Activity activity, ReleaseInfo updateInfo, boolean fromUser) {
        this.kind = 1;
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.fromUser = fromUser;
        this.verbose = false;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PremiumActivity premiumActivity = (PremiumActivity) this.activity;
                // Cleared before the lifecycle check, so a new request can start even when this
                // result is discarded.
                premiumActivity.requestInFlight = false;
                if (premiumActivity.isFinishing() || premiumActivity.isDestroyed()) return;
                String code = (String) this.updateInfo;
                // A null code keeps the previous code and time, so an earlier code stays in place
                // after a failed refresh.
                if (code != null) {
                    premiumActivity.code = code;
                    premiumActivity.codeTime = System.currentTimeMillis();
                }
                // A background result with no code ever received skips this block and falls
                // through to the unreachable-server texts below.
                if (this.fromUser || premiumActivity.code != null) {
                    if (!this.fromUser && this.verbose && code == null) {
                        Toast.makeText(premiumActivity, "Can't reach the Acme server – is the internet on?", 0).show();
                    }
                    boolean finished = false;
                    int accessState = PremiumApi.accessState(premiumActivity);
                    // Only a change into state 3 shows the thanks toast and closes a locked
                    // screen. premiumState is stored before the early return, so the next result
                    // compares against the new state.
                    if (accessState == 3 && premiumActivity.premiumState != 3) {
                        Toast.makeText(premiumActivity, "Acme Premium is on – thank you!", 0).show();
                        if (premiumActivity.locked) {
                            premiumActivity.finish();
                            finished = true;
                        }
                    }
                    premiumActivity.premiumState = accessState;
                    if (finished) return;
                    if (this.verbose && this.fromUser) {
                        // Re-reads the access state rather than reusing accessState. A
                        // user-started check that still isn't state 3 points the user to the
                        // account URL.
                        if (PremiumApi.accessState(premiumActivity) != 3) {
                            Toast.makeText(premiumActivity, "Not added yet – type the code at " + premiumActivity.getAccountUrl(), 0).show();
                        }
                    }
                    premiumActivity.updateViews();
                    return;
                }
                premiumActivity.statusText.setText("Can't reach the Acme server – is the internet on?");
                premiumActivity.codeText.setText("–––-–––");
                premiumActivity.codeHintText.setText("Trying again…");
                return;
            default:
                Activity activity = this.activity;
                // Cleared before the lifecycle check, so later checks are not blocked.
                UpdateManager.checking = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                ReleaseInfo release = (ReleaseInfo) this.updateInfo;
                // A null release means the check failed; only a user-started check reports this.
                if (release == null) {
                    if (this.fromUser) {
                        UpdateManager.showMessage(activity, this.verbose ? "تعذر البحث عن تحديثات – هل الإنترنت متصل؟" : "Couldn't check for updates – is the internet on?");
                        return;
                    }
                    return;
                }
                String currentVersion = UpdateManager.getAppVersion(activity);
                String tag = release.tag;
                // The release is newer when its first differing version part is higher
                boolean newer = false;
                // A release without a download URL is never treated as newer. If either parse
                // yields no parts, newer also stays false.
                if (release.downloadUrl != null) {
                    int[] latestParts = UpdateManager.parseVersionParts(tag);
                    int[] currentParts = UpdateManager.parseVersionParts(currentVersion);
                    if (latestParts.length != 0 && currentParts.length != 0) {
                        // Missing parts count as 0. If the parses give [1,10] and [1,9,5], the
                        // second parts decide it (10 > 9), so newer is true. [1,2] and [1,2,0]
                        // never differ, so newer stays false.
                        for (int index = 0; index < Math.max(latestParts.length, currentParts.length); index++) {
                            int latest = index < latestParts.length ? latestParts[index] : 0;
                            int current = index < currentParts.length ? currentParts[index] : 0;
                            if (latest != current) {
                                newer = latest > current;
                                break;
                            }
                        }
                    }
                }
                SharedPreferences prefs = activity.getSharedPreferences("updates", 0);
                // A background check stops here without recording anything when the window lacks
                // focus; otherwise it records last_check first.
                if (!this.fromUser) {
                    if (!activity.hasWindowFocus()) return;
                    prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                    // A "Later" for this release holds for one day
                    if (newer && tag.equals(prefs.getString("later_tag", "")) && System.currentTimeMillis() - prefs.getLong("later_at", 0L) < 86400000L) {
                        return;
                    }
                }
                if (newer) {
                    String appName = String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
                    String newVersion = UpdateManager.extractVersion(tag);
                    StringBuilder message = new StringBuilder();
                    if (this.verbose) {
                        message.append("الإصدار ").append(newVersion).append(" من ").append(appName).append(" جاهز. لديك ").append(UpdateManager.extractVersion(currentVersion)).append(".");
                    } else {
                        message.append(appName).append(" ").append(newVersion).append(" is ready. You have ").append(UpdateManager.extractVersion(currentVersion)).append(".");
                    }
                    long size = release.size;
                    if (size > 0) {
                        // The size is in bytes; for example, 15728640 / 1048576 gives "(15.0 MB)".
                        // Locale.US fixes the decimal point, and the non-breaking space keeps
                        // number and unit together.
                        message.append(String.format(Locale.US, "  (%.1f\u00a0MB)", Double.valueOf(size / 1048576.0)));
                    }
                    String notes = release.notes;
                    // notes must be non-null here; an empty string leaves out the what's-new
                    // section.
                    if (!notes.isEmpty()) {
                        message.append("\n\n");
                        message.append(this.verbose ? "الجديد:\n" : "What's new:\n");
                        message.append(notes);
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(this.verbose ? "يتوفر تحديث" : "Update available").setMessage(message).setPositiveButton(this.verbose ? "حدّث الآن" : "Update now", new UpdateDialogListener(activity, release)).setNegativeButton(this.verbose ? "لاحقًا" : "Later", new DialogActionListener(activity, release, 3)).create();
                    dialog.show();
                    // Focus is requested only after show so the button exists; the dialog starts
                    // focused on the update action.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                    return;
                }
                // An up-to-date result is reported only when the user asked for the check.
                if (!this.fromUser) return;
                UpdateManager.showMessage(activity, (this.verbose ? "لديك أحدث إصدار (" : "You have the latest version (") + UpdateManager.extractVersion(currentVersion) + ")");
                return;
        }
    }
}
