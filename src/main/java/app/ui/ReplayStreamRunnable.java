/*
 * Posted by ReplayLookupTask with its result; a negative index means every probe failed.
 */
package app.ui;

import com.kj.glassiptv.ReplayActivity;

import java.util.HashSet;

/** Applies the probe result on the main thread: re-targets the current
 *  channel when the find was on another one, then selects the working
 *  URL index and starts playback at the given position. */
public final class ReplayStreamRunnable implements Runnable {
    public final ReplayActivity activity;
    public final int index;
    public final HashSet triedSources;
    public final ChannelInfo selected;
    public final boolean restart;
    public final long position;

    public ReplayStreamRunnable(ReplayActivity activity, int index, HashSet triedSources, ChannelInfo selected, boolean restart, long position) {
        this.activity = activity;
        this.index = index;
        this.triedSources = triedSources;
        this.selected = selected;
        this.restart = restart;
        this.position = position;
    }

    @Override
    public final void run() {
        ReplayActivity a = this.activity;
        // The activity may have closed or released its player while the lookup ran on its worker
        // thread.
        if (a.player == null || a.isFinishing()) return;
        int winKey = this.index;
        if (winKey < 0) {
            // An empty tried set means no source was probed at all, so the message blames the
            // recording's availability rather than the server.
            a.showMessage(triedSources.isEmpty()
                ? "This recording isn't available from your provider.\nTry an earlier or later time slot.\n\nPress BACK to return."
                : "The provider's recording server for this channel isn't answering right now.\nLive TV and other channels' recordings may still work – try again later.\n\nPress BACK to return.");
            return;
        }
        ChannelInfo win = this.selected;
        // A reference comparison: only an alternate channel found in the second probe phase
        // triggers rebuilding the player for that channel.
        if (win != a.channel) {
            a.channel = win;
            a.playerView.setPlayer(null);
            a.player.release();
            a.createPlayer();
        }
        a.urlIndex = winKey;
        // Carries the probe's result of 2 into streamUnchecked.
        a.streamUnchecked = restart;
        a.seekTo(position);
    }
}
