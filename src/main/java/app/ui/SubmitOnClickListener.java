/*
 * Opens the keypad dialog through RecordingManager.showKeypad on click, handing over the field to
 * edit, the action to run on submit and whether the keypad is numeric.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/** Opens the keypad dialog for the field when clicked. */
public final class SubmitOnClickListener implements View.OnClickListener {
    public final Activity activity;
    public final EditText field;
    public final Runnable onSubmit;
    public final boolean numeric;

    public SubmitOnClickListener(Activity activity, EditText field, Runnable onSubmit, boolean numeric) {
        this.activity = activity;
        this.field = field;
        this.onSubmit = onSubmit;
        this.numeric = numeric;
    }

    /**
     * The clicked view is not used; every argument comes from the constructor.
     */
    @Override public void onClick(View ignored) {
        RecordingManager.showKeypad(activity, field, onSubmit, numeric);
    }
}
