/*
 * Deferred player action for one channel and time span, chosen by kind: replay a programme, open
 * recording options, or schedule a recording and redraw the guide grid.
 */
package app.ui;

import com.kj.glassiptv.PlayerActivity;

public final class PlaybackTask implements Runnable {
    public final int kind;
    public final PlayerActivity activity;
    public final ChannelInfo item;
    public final Object value;
    public final long startTime;
    public final long endTime;

    /**
     * value must be a TitleKey or null for kinds 0 and 1 and a String for any other kind; any
     * other type makes run throw ClassCastException.
     */
    public PlaybackTask(PlayerActivity activity, ChannelInfo channel, Object value, long start, long end, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = channel;
        this.value = value;
        this.startTime = start;
        this.endTime = end;
    }

    @Override
    public final void run() {
        PlayerActivity activity = this.activity;
        Object value = this.value;
        switch (kind) {
            case 0:
                TitleKey title = (TitleKey) value;
                if (title == null) {
                    // Without a programme, a placeholder titled Recording spanning startTime to
                    // endTime is replayed.
                    title = new TitleKey(startTime, endTime, "Recording", "");
                }
                activity.replayProgramme(item, title);
                return;
            case 1:
                TitleKey title2 = (TitleKey) value;
                String displayTitle = null;
                if (title2 != null) {
                    displayTitle = title2.rawTitle;
                }
                activity.showRecordDialog(item, displayTitle, startTime, endTime);
                return;
            default:
                activity.startRecording(item, (String) value, startTime, endTime);
                // The guide grid is refreshed only in this branch, after startRecording
                // returns.
                activity.epgGrid.refresh();
                return;
        }
    }
}
