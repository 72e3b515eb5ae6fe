/*
 * Handles the keyboard action key for three screens through one listener class. Mode 0 serves
 * LibraryActivity, mode 1 serves PlayerActivity, and any other value serves StreamingActivity,
 * with activity cast to match. The library and streaming branches cancel a pending delayed
 * callback and search at once.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.StreamingActivity;

public final class ActivityEditorListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final Activity activity;
    public ActivityEditorListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (mode) {
            default:
                StreamingActivity streamer = (StreamingActivity) activity;
                streamer.getClass();
                // event is null for IME actions, so the Enter check is guarded; Search, Done or
                // Enter all count.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Cancels the pending pageListener callback, empties lastQuery, and then calls
                    // onQueryChanged directly.
                    streamer.mainHandler.removeCallbacks(streamer.pageListener);
                    streamer.lastQuery = "";
                    streamer.onQueryChanged();
                    return true;
                } else {
                    return false;
                }
            case 0:
                LibraryActivity library = (LibraryActivity) activity;
                library.getClass();
                // Unlike the streaming branch, this branch ignores a hardware Enter key that
                // arrives without an IME action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    library.uiHandler.removeCallbacks(library.refreshTask);
                    library.runSearch();
                    // After the search, focus moves to the first grid item the same way as the
                    // right-key path in ActivityKeyListener.
                    if (!library.shownItems.isEmpty()) {
                        RecyclerView grid = library.itemGrid;
                        RecyclerView.Adapter<?> adapter = grid.getAdapter();
                        if (adapter != null && adapter.getItemCount() > 0) {
                            grid.scrollToPosition(0);
                            grid.postDelayed(new ViewFocusTask(library,
                                    grid, 0, 8, 0), 40L);
                        }
                    }
                    return true;
                }
                return false;
            case 1:
                PlayerActivity player = (PlayerActivity) activity;
                // Every action id is consumed here and only triggers searchNow.
                player.searchNow();
                return true;
        }
    }
}
