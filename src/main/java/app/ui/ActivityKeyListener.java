/*
 * Handles D-pad keys for two activities through one listener class. Modes 0 and 1 serve
 * LibraryActivity views, and any other value serves PlayerActivity. Each branch casts activity to
 * its own type, so a mode must be paired with the matching activity. Only ACTION_DOWN events
 * trigger actions, and key-up events are never consumed.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.PlayerActivity;

public final class ActivityKeyListener implements View.OnKeyListener {
    public final int mode;
    public final Activity activity;
    public ActivityKeyListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (mode) {
            default:
                PlayerActivity player = (PlayerActivity) activity;
                player.getClass();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Any key press restarts the hide timer, even keys this branch does not
                    // consume.
                    player.restartHideTimer();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down jumps to the first channel only when groupChannels has entries.
                        if (!player.groupChannels.isEmpty()) {
                            player.focusRow(player.channelList, 0);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left jumps to the search entry in groupList by looking up its label in
                        // groupNames.
                        int searchIndex = player.groupNames.indexOf(
                                "\ud83d\udd0d  Search channels & shows");
                        player.focusRow(player.groupList, searchIndex);
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return false;
                    }
                    return true;
                } else {
                    return false;
                }
            case 0:
                LibraryActivity library = (LibraryActivity) activity;
                library.getClass();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // From any view using this mode, up goes to searchField and down calls
                    // scrollToCurrentCategory.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        library.searchField.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        library.scrollToCurrentCategory();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && view == library.sortButton) {
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                            && view == library.viewToggleButton) {
                        // Right from viewToggleButton moves into the grid only when shownItems and
                        // the adapter both have items, and the key is consumed either way.
                        if (!library.shownItems.isEmpty()) {
                            RecyclerView grid = library.itemGrid;
                            RecyclerView.Adapter<?> adapter = grid.getAdapter();
                            if (adapter != null && adapter.getItemCount() > 0) {
                                grid.scrollToPosition(0);
                                // The focus task is posted with a 40 ms delay rather than run at
                                // once.
                                grid.postDelayed(new ViewFocusTask(library,
                                        grid, 0, 8, 0), 40L);
                            }
                        }
                        return true;
                    }
                }
                return false;
            case 1:
                LibraryActivity library2 = (LibraryActivity) activity;
                library2.getClass();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Mode 1 only redirects down to sortButton, and every other key passes
                        // through.
                        library2.sortButton.requestFocus();
                        return true;
                    }
                }
                return false;
        }
    }
}
