/*
 * Checks the rules that live playback relies on by calling PlayerActivity's handlers directly:
 * onPlaybackError with PlaybackException codes, the connection-count consumer, digit entry, the
 * back-press window, and stall recovery against a socket that never sends data. It reuses
 * PlayerJobsTest's startWatching, key, idle and waitFor, so the same paused-looper timing applies.
 * Several tests set activity fields such as retryCount, recordingActive, lastBackPress and
 * playbackFailed to reach a state without playing through it.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.PlayerJobsTest.idle;
import static com.kj.glassiptv.PlayerJobsTest.key;
import static com.kj.glassiptv.PlayerJobsTest.startWatching;
import static com.kj.glassiptv.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;

import app.ui.BackgroundTasks;
import app.ui.ConnectionCountConsumer;
import app.ui.ProviderStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the live TV jobs rest on: reconnects and error reasons, the connection check, keys of the bare player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlayerRulesTest {
    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    /**
     * Setting retryCount to 4 uses up the reconnect attempts, so this error goes straight to the
     * final banner with its reason.
     */
    private static String reasonFor(PlayerActivity a, PlaybackException error) {
        a.retryCount = 4;
        PlayerActivity.onPlaybackError(a, error);
        return a.errorBanner.getText().toString();
    }

    @Test
    public void reconnectsFourTimesThenExplainsByErrorCode() throws Exception {
        PlayerActivity a = startWatching();
        // A null error still counts as one retry, and four of them keep the banner in the
        // reconnecting state.
        for (int i = 0; i < 4; i++) PlayerActivity.onPlaybackError(a, null);
        assertEquals(4, a.retryCount);
        assertTrue(a.errorBanner.getText().toString().startsWith("Reconnecting to Harbour News"));
        // The fifth error has no code, so the generic "stream stopped" reason is shown.
        PlayerActivity.onPlaybackError(a, null);
        assertTrue(a.errorBanner.getText().toString().contains("The stream stopped."));
        // The codes are Media3 PlaybackException codes: 2xxx are I/O errors, 3xxx parsing, 4xxx
        // decoding, and 1002 is behind the live window. Each maps to its own sentence.
        assertTrue(reasonFor(a, new PlaybackException("x", null, 2001)).contains("Could not reach the stream server."));
        assertTrue(reasonFor(a, new PlaybackException("x", null, 2004)).contains("refused the stream"));
        assertTrue(reasonFor(a, new PlaybackException("x", null, 4005)).contains("cannot decode"));
        assertTrue(reasonFor(a, new PlaybackException("x", null, 3002)).contains("could not be read"));
        assertTrue(reasonFor(a, new PlaybackException("x", null, 1002)).contains("behind live window"));
        // a new channel starts counting again
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // Zapping with DPAD_UP resets retryCount to 0.
        assertEquals(0, a.retryCount);
    }

    @Test
    public void followingARecordingRetriesTwentyTimes() throws Exception {
        PlayerActivity a = startWatching();
        a.recordingActive = true;
        // While a recording is being followed, the first 20 errors are all retried without the
        // recording notice.
        for (int i = 0; i < 20; i++) PlayerActivity.onPlaybackError(a, null);
        assertFalse(a.errorBanner.getText().toString().contains("is recording"));
        PlayerActivity.onPlaybackError(a, null);
        assertTrue(a.errorBanner.getText().toString().contains("Harbour News is recording, but its picture can't be shown"));
        // Clears the flag after the 21st error has shown the recording notice.
        a.recordingActive = false;
    }

    @Test
    public void aStallReplaysThenRebuildsThePlayer() throws Exception {
        PlayerActivity a = startWatching();
        waitFor(() -> a.player.isPlaying());
        // Port 0 picks a free port; the OS completes connects into the backlog without accept(),
        // so the player connects but never receives a byte.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 8, java.net.InetAddress.getLoopbackAddress())) {
            app.ui.ChannelInfo c = a.currentChannel; // a stream that connects and never sends a byte
            // Copies the current channel and changes only its URL, so name and index still match
            // the list.
            a.currentChannel = new app.ui.ChannelInfo(c.url, c.index, c.name, c.icon, c.group,
                    "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/live/demo/demo/101.ts", c.epgId, c.number, c.logo);
            a.startPlayback(a.currentChannel);
            idle(700);
            androidx.media3.exoplayer.ExoPlayer first = a.player;
            // After 700 ms the player is still buffering on the silent socket.
            assertEquals(androidx.media3.common.Player.STATE_BUFFERING, first.getPlaybackState());
            idle(23000);
            // The first stall replays on the same ExoPlayer instance; the second one, 23 s later,
            // builds a new player.
            assertEquals("a replay on the same player", 1, a.channelRetries);
            assertTrue(first == a.player);
            idle(23000);
            assertEquals(2, a.channelRetries);
            assertFalse("then a rebuilt player", first == a.player);
            androidx.media3.exoplayer.ExoPlayer second = a.player;
            waitFor(() -> a.connectionChecked); // the first stall's check answers on its own thread
            a.hideStatus(); // its notice is showing
            idle(33000);
            // Each further stall rebuilds again about 30 s later and shows the no-picture notice.
            assertFalse("rebuilt again after 30 s", second == a.player);
            assertTrue(a.errorBanner.getText().toString(), a.errorBanner.getText().toString().contains("isn't sending any picture"));
        }
    }

    @Test
    public void connectionCheckReportsAFullPlan() throws Exception {
        PlayerActivity a = startWatching();
        waitFor(() -> a.player.isPlaying()); // the demo plan's one connection is this stream
        // The task runs synchronously on this thread and passes the plan's connection counts to
        // the consumer.
        new BackgroundTasks.ProviderTask(a.channelStore, ProviderStore.getProviderPrefs(a, a.currentChannel.tag),
                new ConnectionCountConsumer(a, a.currentChannel), 6).run();
        waitFor(() -> a.connectionChecked);
        // On the demo plan this one stream uses the only connection, so the check reports a full
        // plan.
        assertTrue(a.errorBanner.getText().toString(),
                a.errorBanner.getText().toString().startsWith("All 1 connection of your plan is in use."));
        a.hideStatus();
        // When the first count is below the second, nothing is shown; when they are equal, the
        // banner appears, in the plural for 2.
        new ConnectionCountConsumer(a, a.currentChannel).accept(1, 4);
        assertFalse("a free connection shows nothing", PlayerActivity.isShown(a.errorBanner));
        new ConnectionCountConsumer(a, a.currentChannel).accept(2, 2);
        assertTrue(a.errorBanner.getText().toString().startsWith("All 2 connections of your plan are in use."));
        a.playChannel((app.ui.ChannelInfo) a.channelStore.allChannels.get(1));
        // playChannel clears connectionChecked, so the next channel is checked again.
        assertFalse("zapping allows a new check", a.connectionChecked);
    }

    @Test
    public void digitsKeepFiveAndBackExitsOnlyWithinTheWindow() throws Exception {
        PlayerActivity a = startWatching();
        for (int d : new int[] {1, 2, 3, 4, 5, 6}) key(a, KeyEvent.KEYCODE_0 + d);
        // After six digits only the last one, 6, remains on the display, and the channel tuned is
        // 6.
        assertEquals("6", a.digitDisplay.getText().toString());
        idle(1800);
        assertEquals(6, a.currentChannel.index);
        key(a, KeyEvent.KEYCODE_9);
        key(a, KeyEvent.KEYCODE_9);
        idle(1800);
        // Digits that name no existing channel leave the current one playing.
        assertEquals("no channel 99: the channel stays", 6, a.currentChannel.index);
        a.hideInfoBar();
        key(a, KeyEvent.KEYCODE_BACK);
        // Moving the first press 2600 ms into the past puts the second press outside the exit
        // window; that press re-arms it, and the third one exits.
        a.lastBackPress -= 2600;
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse("too late for the second press", a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void okRetriesAfterAFailureAndGuideOkOnThePast() throws Exception {
        PlayerActivity a = startWatching();
        a.playbackFailed = true;
        // With a failure flagged and the retry notice showing, OK retries instead of opening the
        // browser.
        a.showRetryStatus("x");
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse("OK retries instead of opening the browser", PlayerActivity.isShown(a.menuPanel));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        EpgGridView grid = a.epgGrid;
        // Two LEFTs move the guide to a programme that has already ended.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(grid.currentEnd <= System.currentTimeMillis());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on a past programme opens ReplayActivity instead of tuning the channel.
        android.content.Intent replay = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("Harbour News has 3 days of catch-up", ReplayActivity.class.getName(), replay.getComponent().getClassName());
    }
}
