/*
 * Handles the keypad's command buttons, chosen by kind. Kind 0 types a space and 1 deletes the
 * last character. Kind 2 closes the dialog and returns focus to the input field, and any other
 * kind closes it and runs onDone if one is set.
 */
package app.ui;

import android.view.View;

import app.tasks.ActionRunnable;

/** Handles the keypad's space, backspace, close and done buttons. */
public final class KeypadButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final SearchKeyboard keypad;
    public KeypadButtonClickListener(SearchKeyboard keypad, int kind) {
        this.kind = kind;
        this.keypad = keypad;
    }

    @Override public void onClick(View ignored) {
        SearchKeyboard keypad1 = this.keypad;
        switch (kind) {
            case 0: {
                keypad1.appendText(" ");
                break;
            }
            case 1: {
                keypad1.deleteLast();
                break;
            }
            case 2: {
                // After dismissing, focus goes back to the field, and an ActionRunnable with code
                // 19 is posted on the field 150 ms later.
                keypad1.dialog.dismiss();
                ActionRunnable forward = new ActionRunnable(keypad1, 19);
                View field = keypad1.input;
                field.requestFocus();
                field.postDelayed(forward, 150);
                break;
            }
            default: {
                // The dialog is dismissed before onDone runs, so the callback acts with the keypad
                // already closed.
                keypad1.dialog.dismiss();
                if (keypad1.onDone != null) keypad1.onDone.run();
                break;
            }
        }
    }
}
