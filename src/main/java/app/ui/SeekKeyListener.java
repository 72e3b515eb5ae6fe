/*
 * Turns D-pad left and right presses into owner.adjust calls carrying the fixed direction, a step
 * of +1 for right or -1 for left, and the key repeat count. Down and up events for these keys are
 * both consumed, so focus never moves; other keys pass through.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

public final class SeekKeyListener implements View.OnKeyListener {
    public final RecordDialog owner;
    public final int direction;

    public SeekKeyListener(RecordDialog owner, int direction) {
        this.owner = owner;
        this.direction = direction;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    owner.adjust(direction,
                            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, event.getRepeatCount());
                }
                return true;
            default:
                return false;
        }
    }
}
