/*
 * Types one key of the on-screen keypad into its field.
 */
package app.ui;

import android.view.View;

/** Appends the tapped key to the keypad's field. */
public final class KeypadKeyClickListener implements View.OnClickListener {
    public final SearchKeyboard keypad;
    public final int row;
    public final int column;
    public KeypadKeyClickListener(SearchKeyboard keypad, int row, int column) {
        this.keypad = keypad;
        this.row = row;
        this.column = column;
    }

    @Override public void onClick(View ignored) {
        SearchKeyboard keypad = this.keypad;
        // The table is chosen by arabicMode at click time, so the same button types the character
        // at its row and column in whichever layout is active.
        keypad.appendText(
                (keypad.arabicMode ? RecordingManager.arabicKeys : RecordingManager.latinKeys)[row][column]);
    }
}
