/*
 * Key handler shared by two dialogs and chosen by kind: kind 0 lets BACK end a drag in the channel
 * order dialog instead of closing it, and any other kind maps remote keys to edits and submission
 * in the search keyboard. Returning true consumes the key, so the dialog's own handling never sees
 * it.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final int kind;
    public final Object target;

    public DialogKeyListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        switch (kind) {
            case 0 -> {
                FilterDialogHolder panel = (FilterDialogHolder) target;
                // While a row is dragged, BACK (code 4) is consumed on both press and release, and
                // the drag ends on release (action 1).
                if (panel.dragIndex >= 0 && keyCode == 4) {
                    if (keyEvent.getAction() == 1) {
                        int position = panel.dragIndex;
                        panel.dragIndex = -1;
                        panel.updateStatus();
                        if (position >= 0) {
                            // Only the row that was being dragged is redrawn, then scrolled into
                            // view.
                            panel.adapter.notifyItemRangeChanged(position, 1, null);
                            panel.scrollToItem(position);
                        }
                    }
                    return true;
                }
                return false;
            }
            default -> {
                SearchKeyboard keyboard = (SearchKeyboard) target;
                // Keys act on press (action 0) only, but press and release are both consumed so
                // neither reaches the dialog.
                boolean isPressed = keyEvent.getAction() == 0;
                switch (keyCode) {
                    case 67:
                    case 89:
                        if (isPressed) {
                            keyboard.deleteLast();
                        }
                        return true;
                    case 90:
                        if (isPressed) {
                            keyboard.appendText(" ");
                        }
                        return true;
                    case 126:
                    case 84:
                    case 85:
                        // Ignoring repeats stops a held key from dismissing the dialog and running
                        // onDone more than once.
                        if (isPressed && keyEvent.getRepeatCount() == 0) {
                            keyboard.dialog.dismiss();
                            Runnable runnable = keyboard.onDone;
                            if (runnable != null) runnable.run();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        }
    }
}
