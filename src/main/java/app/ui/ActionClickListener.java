/*
 * Handles a press on one of three dialogs, choosing the action by mode and casting the three
 * untyped slots to what that action needs. A cast that does not fit the mode throws
 * ClassCastException at click time. Mode 0 records that a note was seen and opens the preset
 * picker. Mode 1 clears items from continue-watching. Any other mode stops a matching recording.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.tasks.SetupCallback;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.RecordService;

import java.util.List;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionClickListener(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0:
                ((SharedPreferences) first).edit().putBoolean("free_channels_note", true).apply();
                ProviderStore.showPresetPicker((Activity) second, (SetupCallback) third);
                break;
            case 1:
                LibraryActivity library = (LibraryActivity) first;
                // Every listed item is removed before the library scrolls to the third item.
                for (MediaItem m : (List<MediaItem>) second) {
                    ProviderStore.removeFromContinueWatching(library, m);
                }
                library.onShelfChanged((MediaItem) third);
                break;
            default:
                PlayerActivity pa = (PlayerActivity) first;
                RecordingInfo rec = (RecordingInfo) second;
                ChannelInfo ch = (ChannelInfo) third;
                RecordingInfo active = RecordService.active;
                // The click acts only when the running recording has rec's id, and pendingChannel
                // is set before the stop call; otherwise nothing changes.
                if (active != null && active.recordId == rec.recordId) {
                    pa.pendingChannel = ch;
                    RecordingManager.stopRecording(pa, active.recordId);
                    pa.showBanner("Stopping the recording – what was recorded is kept in Recordings", false);
                }
                break;
        }
    }
}
