/*
 * Runs in two steps chosen by kind. Any kind other than 0 totals the size of the given recordings
 * and asks for confirmation, passing the same list to a new kind 0 task. Kind 0 deletes each
 * recording, reports the outcome and reloads the screen. The list is not changed here, so the
 * count in the confirmation matches the set that is deleted.
 */
package app.ui;

import com.kj.glassiptv.RecordingsActivity;

import java.util.ArrayList;
import java.util.List;

/** Deletes a list of finished recordings, after asking for confirmation. */
public final class RecordingBulkTask implements Runnable {
    public final int kind;
    public final RecordingsActivity activity;
    /**
     * Declared as List but only ever built from an ArrayList, which the cast in the confirm step
     * relies on.
     */
    public final List recordings;
    public RecordingBulkTask(RecordingsActivity activity, ArrayList list, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.recordings = list;
    }

    @Override public void run() {
        int failed = 0;
        List recordings = this.recordings;
        RecordingsActivity activity = this.activity;
        switch (kind) {
            case 0: {
                for (RecordingInfo recording : (List<RecordingInfo>) recordings) {
                    // A failed delete is counted and the loop goes on, so one failure does not
                    // stop the rest.
                    if (!RecordingManager.removeRecording(activity, recording.recordId, true)) {
                        failed++;
                    }
                }
                StringBuilder builder;
                String suffix;
                // If all succeed, the message is "Deleted 5 recordings"; with 2 of 5 failing it is
                // "2 could not be deleted", without the number that succeeded.
                if (failed == 0) {
                    builder = new StringBuilder("Deleted ");
                    builder.append(recordings.size());
                    suffix = " recordings";
                } else {
                    builder = new StringBuilder();
                    builder.append(failed);
                    suffix = " could not be deleted";
                }
                activity.showMessage(builder.append(suffix).toString());
                activity.reload();
                return;
            }
            default: {
                long total = 0L;
                // Sizes of 700,000,000 and 300,000,000 bytes add up to 1,000,000,000, which
                // formatSize turns into text for the message.
                for (RecordingInfo recording : (List<RecordingInfo>) recordings) {
                    total += recording.bytesWritten;
                }
                activity.confirm("Delete all " + recordings.size() + " finished recordings?",
                        "This frees " + RecordingManager.formatSize(total) + ". Planned recordings are kept.",
                        new RecordingBulkTask(activity, (ArrayList) recordings, 0));
                return;
            }
        }
    }
}
