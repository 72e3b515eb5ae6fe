/*
 * Dismiss hook that either runs a follow-up action or clears RecordingManager's record of the open
 * keyboard dialog.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final Object target;

    public DismissListener(Object obj, int action) {
        this.action = action;
        this.target = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch(action) {
            case 0:
                Runnable runnable = (Runnable) target;
                // A null runnable is allowed and is simply skipped.
                if (runnable != null) {
                    runnable.run();

                }
                break;

            default:
                // Cleared only when the stored dialog is this keyboard's, so a dialog opened since
                // then stays registered.
                if (RecordingManager.activeDialog == ((SearchKeyboard) target).dialog) {
                    RecordingManager.activeDialog = null;
                }
                break;
        }
    }
}
