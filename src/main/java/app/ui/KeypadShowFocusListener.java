/*
 * Moves focus into the keypad when its dialog appears.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;

/** Focuses the first key of the second row when the keypad opens. */
public final class KeypadShowFocusListener implements DialogInterface.OnShowListener {
    public final SearchKeyboard keypad;
    public KeypadShowFocusListener(SearchKeyboard keypad) {
        this.keypad = keypad;
    }

    @Override public void onShow(DialogInterface ignored) {
        // The focused index equals the length of the first Latin row, so with a first row of 10
        // keys, keys.get(10) gets focus; the Latin length is used even in Arabic mode.
        SearchKeyboard keypad = this.keypad;
        ((TextView) keypad.keys.get(RecordingManager.latinKeys[0].length)).requestFocus();
    }
}
