/*
 * Catches key presses on a text field so that the remote's confirm keys open the keypad dialog,
 * and passes every other key to an optional delegate listener.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Opens the keypad dialog from the remote's centre or Enter key. Other keys defer to
 * {@code delegate}.
 */
public final class EnterKeyListener implements View.OnKeyListener {
    public final View.OnKeyListener delegate;
    public final Activity activity;
    public final EditText field;
    public final Runnable onSubmit;
    public final boolean numeric;

    public EnterKeyListener(Activity activity, View.OnKeyListener delegate, EditText field,
                            Runnable onSubmit, boolean numeric) {
        this.activity = activity;
        this.field = field;
        this.onSubmit = onSubmit;
        this.numeric = numeric;
        this.delegate = delegate;
    }

    @Override public boolean onKey(View ignored, int keyCode, KeyEvent keyEvent) {
        boolean handled;
        // 23, 66 and 160 are KeyEvent's DPAD_CENTER, ENTER and NUMPAD_ENTER codes and are always
        // consumed; any other key goes to the delegate, and without a delegate it is reported as
        // not handled.
        if (keyCode == 23 || keyCode == 66 || keyCode == 160) {
            // Action 0 is ACTION_DOWN. Only the first down event opens the keypad, so holding the
            // key does not open it again, while up and repeat events are still consumed.
            if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0)
                RecordingManager.showKeypad(activity, field, onSubmit, numeric);
            handled = true;
        } else
            handled = delegate != null && delegate.onKey(ignored, keyCode, keyEvent);
        return handled;
    }
}
