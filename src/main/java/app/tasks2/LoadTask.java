/*
 * A deferred step that carries three values and a mode. Mode 4 asks LibraryActivity's user to
 * confirm emptying the Continue watching shelf (first = the activity, second = the shelf's
 * titles, third = the title the menu was opened on); yes removes them all through
 * ActionClickListener mode 1. Mode 8 loads one title's watch providers for ProviderUtils.searchTitles.
 */
package app.tasks2;

import android.app.AlertDialog;

import app.ui.ActionClickListener;
import app.ui.ChannelGroup;
import app.ui.ProviderUtils;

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
            case 8: {
                // Watch providers of one title (first = TMDB key, second = the ChannelGroup, third =
                // the country), run on ProviderUtils.searchTitles' pool; a failure reaches its
                // Future.get.
                try {
                    ProviderUtils.loadWatchProviders((String) first, (ChannelGroup) second, (String) third);
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                return;
            }
            default:
                return;
        }
    }
}
