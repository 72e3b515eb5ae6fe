/*
 * Stops a recording through RecordingManager and then shows a message on the player. The mode
 * decides what else happens. Mode 0 only stops the recording and always shows the "kept in
 * Recordings" text. Any other mode first reads whether the recording is active, then stops it. It
 * picks either the "kept" text or a "cancelled" text naming the title, and then refreshes the
 * player's EPG grid.
 */
package app.ui;

import com.kj.glassiptv.PlayerActivity;

/** Stops a recording from the player and tells the user what happened. */
public final class StopRecordingTask implements Runnable {

    public final PlayerActivity activity;
    public final RecordingInfo recording;
    public StopRecordingTask(final PlayerActivity activity, final RecordingInfo recording, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.recording = recording;
    }

    @Override
    public void run() {
        switch (this.mode) {

            case 0: {
                final RecordingInfo recording = this.recording;
                final PlayerActivity activity = this.activity;
                RecordingManager.stopRecording(activity, recording.recordId);
                activity.showBanner("Stopping the recording" + " – " + "what was recorded is kept in Recordings", false);
                return;
            }

            default: {
                // This check runs before stopRecording, so the message reflects the state the
                // recording was in when the user stopped it.
                final boolean activelyRecording = RecordingManager.isActivelyRecording(this.recording);
                RecordingManager.stopRecording(this.activity, this.recording.recordId);
                PlayerActivity recording2 = this.activity;
                String s;
                if (activelyRecording) {
                    s = "Stopping the recording" + " – " + "what was recorded is kept in Recordings";
                } else {
                    // Not actively recording, for example one that is still scheduled, so the user
                    // sees it as cancelled rather than as a partial file.
                    s = "Recording cancelled: " + this.recording.recordingTitle;
                }
                recording2.showBanner(s, false);
                recording2 = this.activity;
                // Only this mode redraws the grid, so the stopped or cancelled entry no longer
                // shows its old marker.
                recording2.epgGrid.refresh();
                return;
            }
        }
    }

    // 0: plain stop; otherwise stop or cancel depending on the recording's state, then refresh the grid
    public final int mode;
}
