/*
 * Debounces typing in a search field for one of three screens, picked by kind. Each text change
 * cancels that screen's pending task and schedules it again, so the task runs only after typing
 * has paused for the full delay. Only afterTextChanged does anything; the other two callbacks are
 * empty.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.StreamingActivity;

public final class DelayedSearchWatcher implements TextWatcher {
    public final int kind;
    public final Activity host;

    public DelayedSearchWatcher(Activity activity, int i) {
        this.kind = i;
        this.host = activity;
    }

    private void beforeLibraryTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void beforePlayerTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void beforeStreamingTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onLibraryTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onPlayerTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onStreamingTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // host must be the activity that matches kind, because each branch casts it: 0 needs a
        // LibraryActivity, 1 a PlayerActivity, and any other value a StreamingActivity.
        switch (this.kind) {
            case 0:
                LibraryActivity libraryActivity = (LibraryActivity) this.host;
                libraryActivity.uiHandler.removeCallbacks(libraryActivity.refreshTask);
                // Because the task is removed first, typing three letters 200 ms apart runs
                // refreshTask only once, 500 ms after the last letter.
                libraryActivity.uiHandler.postDelayed(libraryActivity.refreshTask, 500L);
                return;
            case 1:
                PlayerActivity playerActivity = (PlayerActivity) this.host;
                // The player schedules a search only while searchQuery is set, and each edit also
                // restarts its hide timer.
                if (playerActivity.searchQuery != null) {
                    playerActivity.handler.removeCallbacks(playerActivity.searchDebounceTask);
                    playerActivity.handler.postDelayed(playerActivity.searchDebounceTask, 350L);
                    playerActivity.restartHideTimer();
                    return;
                }
                return;
            default:
                StreamingActivity streamingActivity = (StreamingActivity) this.host;
                streamingActivity.mainHandler.removeCallbacks(streamingActivity.pageListener);
                // The streaming screen waits a full second after the last edit.
                streamingActivity.mainHandler.postDelayed(streamingActivity.pageListener, 1000L);
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }
}
