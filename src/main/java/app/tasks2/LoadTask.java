/*
 * A deferred step that carries three values and a mode. Mode 4 asks LibraryActivity's user to
 * confirm emptying the Continue watching shelf (first = the activity, second = the shelf's
 * titles, third = the title the menu was opened on); yes removes them all through
 * ActionClickListener mode 1.
 */
package app.tasks2;

import android.app.AlertDialog;

import app.ui.ActionClickListener;

import com.kj.glassiptv.LibraryActivity;

import java.util.List;

public final class LoadTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public LoadTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (mode) {
            case 4: {
                LibraryActivity activity = (LibraryActivity) first;
                List shelf = (List) second;
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("Remove all " + shelf.size() + " from Continue watching?")
                        .setPositiveButton("Remove all", new ActionClickListener(activity, shelf, third, 1))
                        .setNegativeButton("Cancel", null).show();
                return;
            }
            default:
                return;
        }
    }
}
