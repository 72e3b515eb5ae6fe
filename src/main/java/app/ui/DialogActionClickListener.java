/*
 * Runs one action from a list when a row of a dialog list is chosen.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/** Runs the action for the chosen list row. */
public final class DialogActionClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final List actions;
    public DialogActionClickListener(int position, ArrayList list) {
        this.index = position;
        this.actions = list;
    }

    /**
     * id is the chosen row's position and picks the Runnable from actions, so the list must hold
     * one Runnable per row, in row order; an id past the end of the list throws.
     */
    @Override public void onClick(DialogInterface ignored, int id) {
        List actions = this.actions;
        switch (index) {
            case 0: {
                ((Runnable) actions.get(id)).run();
                return;
            }
            default: {
                ((Runnable) actions.get(id)).run();
                return;
            }
        }
    }
}
