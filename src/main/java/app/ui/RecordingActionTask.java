/*
 * Performs one recording action, chosen by kind, from the recordings screen. Kind 4 and the
 * default kind only ask for confirmation and pass a new task of kind 0 or 1 as the confirmed
 * action, so deleting runs only after the user agrees. Kind 0 stops and deletes, 1 deletes, 2
 * plays the file, 3 stops and keeps what was recorded, and 5 cancels a planned recording.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import com.kj.glassiptv.RecordService;
import com.kj.glassiptv.RecordingsActivity;
import com.kj.glassiptv.VodPlayerActivity;

import java.io.File;

/** Runs an action on a recording from the recordings screen. */
public final class RecordingActionTask implements Runnable {
    public final int kind;
    public final RecordingsActivity activity;
    public final RecordingInfo recording;
    public RecordingActionTask(RecordingsActivity activity, RecordingInfo recording, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.recording = recording;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                RecordingsActivity activity = this.activity;
                RecordingInfo recording = this.recording;
                // Reads the stored record again by id, so the running check uses its current state
                // instead of the copy held here.
                long id = recording.recordId;
                RecordingInfo stored = RecordingManager.findRecording(activity, id);
                if (stored != null) {
                    // For a running recording, deleteAfterStopId is set before stopRecording is
                    // called, so it is already in place when the stop is handled.
                    if (RecordingManager.isActivelyRecording(stored)) {
                        // The service deletes it once the recording has stopped.
                        RecordService.deleteAfterStopId = id;
                        RecordingManager.stopRecording(activity, id);
                    } else {
                        // A recording that is not running is stopped and then deleted at once.
                        RecordingManager.stopRecording(activity, id);
                        RecordingManager.removeRecording(activity, id, true);
                    }
                }
                // The message is shown even when no stored recording was found.
                activity.showMessage("Stopping and deleting " + recording.recordingTitle);
                return;
            }
            case 1: {
                RecordingsActivity activity = this.activity;
                RecordingInfo recording = this.recording;
                // removeRecording's result picks the message: the title on success, a note about a
                // write-protected drive on failure. The list is reloaded either way.
                activity.showMessage(RecordingManager.removeRecording(activity, recording.recordId, true)
                        ? "Deleted " + recording.recordingTitle
                        : "Couldn't delete " + recording.recordingTitle
                        + " \u2013 is the USB drive write-protected?");
                activity.reload();
                return;
            }
            case 2: {
                RecordingsActivity activity = this.activity;
                RecordingInfo recording = this.recording;
                // Plays only when a path is recorded and the file still exists.
                if (!recording.filePath.isEmpty() && new File(recording.filePath).exists()) {
                    // Builds a one-item playlist: the file URI, a title made from channel, title
                    // and start time, and the key "r" plus the id. The start position is read from
                    // WatchHistory under that same key.
                    activity.startActivity(new Intent(activity, VodPlayerActivity.class)
                            .putExtra("urls", new String[]{Uri.fromFile(new File(recording.filePath)).toString()})
                            .putExtra("titles",
                                    new String[]{"\u25cf " + recording.channelLabel + "  \u00b7  " + recording.recordingTitle
                                            + "  \u00b7  " + TimeFormat.dayLabel(recording.startTime)})
                            .putExtra("keys", new String[]{"r" + recording.recordId}).putExtra("index", 0)
                            .putExtra("start", ProviderStore.getResumePosition(activity, "r" + recording.recordId)));
                } else {
                    activity.showMessage("That file is missing (was the USB drive removed?)");
                }
                return;
            }
            case 3: {
                RecordingsActivity activity = this.activity;
                RecordingInfo recording = this.recording;
                // Stops without deleting; the list is not reloaded here.
                RecordingManager.stopRecording(activity, recording.recordId);
                activity.showMessage("Stopping " + recording.recordingTitle + " \u2013 what was recorded is kept");
                return;
            }
            case 4: {
                RecordingsActivity activity = this.activity;
                RecordingInfo recording = this.recording;
                // Nothing happens until the user confirms, and then a kind 0 task stops and
                // deletes the recording.
                activity.confirm("Stop recording and delete it?", recording.recordingTitle,
                        new RecordingActionTask(activity, recording, 0));
                return;
            }
            case 5: {
                RecordingsActivity activity = this.activity;
                RecordingInfo recording = this.recording;
                // Cancelling uses the same stopRecording call, then reloads so the planned entry's
                // new state is shown.
                RecordingManager.stopRecording(activity, recording.recordId);
                activity.showMessage("Cancelled " + recording.recordingTitle);
                activity.reload();
                return;
            }
            default: {
                RecordingsActivity activity = this.activity;
                StringBuilder builder = new StringBuilder();
                RecordingInfo recording = this.recording;
                // The confirmation text holds the title, then the channel, the start time and,
                // when bytes is positive, the size; confirming runs a kind 1 task that deletes the
                // recording.
                activity.confirm("Delete this recording?",
                        builder.append(recording.recordingTitle).append("\n").append(recording.channelLabel).append("  \u00b7  ")
                                .append(TimeFormat.dayLabel(recording.startTime))
                                .append(recording.bytesWritten > 0L ? "  \u00b7  " + RecordingManager.formatSize(recording.bytesWritten) : "")
                                .toString(),
                        new RecordingActionTask(activity, recording, 1));
                return;
            }
        }
    }
}
