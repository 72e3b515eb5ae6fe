/*
 * One listener class serves three kinds of target, chosen by action. The target is cast to the
 * type that action expects, so a wrong pairing throws ClassCastException; index is a group
 * position, a dialog button or a list position.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerControlView;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.PlayerActivity;

/**
 * Click handler for several views, selected by action: 0 = a group in the details screen,
 * 1 = a button of the record dialog, other = a choice in a popup list.
 */
public final class ItemClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final Object target;
    public final int index;

    public ItemClickListener(int index, int action, Object target) {
        this.action = action;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(android.view.View view) {
        int index = this.index;
        Object target = this.target;
        switch (action) {
            case 0: {
                DetailsActivity details = (DetailsActivity) target;
                details.selectGroup(index, true);
                return;
            }
            case 1: {
                RecordDialog recordDialog = (RecordDialog) target;
                // Button 4 confirms the recording; any other index adjusts the dialog with
                // adjust(index, 1, 0).
                if (index == 4) {
                    long now = System.currentTimeMillis();
                    ChannelInfo selected = (ChannelInfo) recordDialog.channels.get(recordDialog.selectedIndex);
                    long start = recordDialog.startTime;
                    long end = recordDialog.endTime;

                    String conflict;
                    // An end at or before now is refused without asking RecordingManager;
                    // otherwise describeConflict gives a message, and null lets scheduling go
                    // ahead.
                    if (end <= now)
                        conflict = "That time has already passed.";
                    else {
                        conflict = RecordingManager.describeConflict(recordDialog.activity, start, end);
                    }

                    if (conflict != null) {
                        // The dialog stays open and shows the reason in its summary line,
                        // recoloured.
                        TextView sum = recordDialog.summaryView;
                        sum.setTextColor(-30080);
                        sum.setText(conflict);
                        return;
                    }

                    recordDialog.dialog.dismiss();
                    String cid = recordDialog.channelId;
                    // The dialog's channelId is kept only if the starting channel is still
                    // selected; after a switch, or when there is no id, the selected channel's
                    // name is used.
                    if (cid == null || recordDialog.selectedIndex != recordDialog.startIndex) {
                        cid = selected.name;
                    }
                    ResultsAppender listener = recordDialog.listener;
                    PlayerActivity activity = listener.activity;
                    // The start is clamped to now, so a start five minutes in the past becomes the
                    // current time, while the end is kept.
                    activity.startRecording(selected, cid, Math.max(recordDialog.startTime, now), recordDialog.endTime);
                    activity.epgGrid.refresh();
                    return;
                }
                recordDialog.adjust(index, 1, 0);
                return;
            }
            default: {
                PlayerControlView.PlaybackSpeedAdapter adapter = (PlayerControlView.PlaybackSpeedAdapter) target;
                int selected = adapter.selectedIndex;
                PlayerControlView controls = adapter.controlView;
                // Choosing the entry that is already selected skips the update; the popup is
                // dismissed either way.
                if (index != selected) {
                    PlayerControlView.setPlaybackSpeed(controls, adapter.playbackSpeeds[index]);
                }
                controls.k.dismiss();
            }
        }
    }
}
