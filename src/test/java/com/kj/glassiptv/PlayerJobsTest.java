/*
 * Drives PlayerActivity end to end under Robolectric in a TV-sized landscape configuration. Each
 * test writes an Xtream login that points at StandIn.BASE into the "iptv" prefs, builds the
 * activity, then sends remote-key down/up pairs and asserts on the activity's fields and views.
 * Every key or action is followed by idling the paused main looper, so that posted and delayed
 * work runs. waitFor mixes in real sleeps so background network threads can finish. window routes
 * keys to the latest showing dialog, and otherwise to the activity window, so dialogs opened
 * partway through a test receive input; text and collect flatten the visible TextViews into one
 * string for assertions.
 */
package com.kj.glassiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.ChannelInfo;
import app.ui.RecordingManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Live TV jobs 1 and 9-16, each run from the launcher activity with remote keys on the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlayerJobsTest {
    /**
     * Runs once per class before any test, because every URL the tests use starts with
     * StandIn.BASE.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    /** Starts PlayerActivity with the demo Xtream login (1 connection) and waits for the channel list. */
    static PlayerActivity start() throws Exception {
        // The prefs are written with commit(), which is synchronous, so they are stored before the
        // activity reads them during setup.
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putString("type", "xtream")
                .putString("server", StandIn.BASE).putString("user", "demo").putString("pass", "demo").commit();
        // In touch mode, views that are not focusable-in-touch-mode cannot take focus, and several
        // tests assert on findFocus().
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false); // a TV has no touch mode
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
        // Both conditions are needed: the list loads first and a current channel is picked after
        // it. The player can still be null here, because playback waits for the intro.
        waitFor(() -> !a.channelStore.allChannels.isEmpty() && a.currentChannel != null);
        return a;
    }

    /** Starts the player and closes the first-run intro with a key. */
    static PlayerActivity startWatching() throws Exception {
        PlayerActivity a = start();
        // Any key closes the first-run intro, and playback starts only after that, hence the wait
        // for a player.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> a.player != null);
        return a;
    }

    /**
     * idleFor moves the paused looper clock forward and runs the tasks due in that span without
     * any real waiting, so background threads gain no extra time from it.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while background threads (network) work. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so one that is already true costs nothing.
        // The limit is 300 rounds of 20 ms real sleep plus 100 ms of looper time: about 6 s of
        // real time and up to 30 s of simulated time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        // The condition is evaluated once more, so a late success still passes and a failure
        // reports "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    static void key(PlayerActivity a, int code) {
        View root = window(a);
        // Both events share the same down time, and the up event is stamped 50 ms later, as a real
        // key press would be.
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        // 400 ms is long enough for most key reactions but shorter than the digit-entry delay:
        // after KEYCODE_7 the channel is still 1, and it changes only after a further 1800 ms.
        idle(400);
    }

    static View window(PlayerActivity a) {
        // getLatestDialog can return a dialog that was already dismissed, which is why isShowing
        // is checked before its window is used.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    static String text(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Text is added depth-first with " | " after each piece; for example, a row holding "1"
        // and "Harbour News" yields "1 | Harbour News | ".
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Only the direct children of menuContainer are searched, and leading spaces count as part of
     * the prefix, as in "       Off".
     */
    static View menuRow(PlayerActivity a, String prefix) {
        for (int i = 0; i < a.menuContainer.getChildCount(); i++) {
            View row = a.menuContainer.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().startsWith(prefix)) return row;
        }
        // The failure message lists the visible menu text, so a renamed row shows up at once.
        throw new AssertionError("no menu row " + prefix + " in " + text(a.menuContainer));
    }

    @Test
    public void introShowsOnFirstRunAndAnyKeyClosesIt() throws Exception {
        PlayerActivity a = start();
        assertNotNull(a.introDialog);
        // On first run the intro holds playback back, so no player exists yet.
        assertNull("playback waits for the intro", a.player);
        key(a, KeyEvent.KEYCODE_MENU);
        assertNull(a.introDialog);
        // MENU closes the intro but must not also open the channel panel.
        assertFalse("the key is swallowed", PlayerActivity.isShown(a.channelPanel));
        waitFor(() -> a.player != null);
        assertEquals("Harbour News", a.currentChannel.name);
    }

    @Test
    public void playZapNumbersPreviousPauseAndExit() throws Exception {
        PlayerActivity a = startWatching();
        waitFor(() -> a.player.isPlaying());
        // From channel 1, DPAD_UP moves to channel 2.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, a.currentChannel.index);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // DPAD_DOWN returns to 1; CHANNEL_DOWN from 1 then wraps to the last index, 10.
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("down wraps to the last channel", 10, a.currentChannel.index);
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("up wraps to the first", 1, a.currentChannel.index);
        // A single digit is buffered, and the channel changes only after the digit timeout.
        key(a, KeyEvent.KEYCODE_7);
        assertEquals(1, a.currentChannel.index);
        idle(1800);
        assertEquals(7, a.currentChannel.index);
        // LAST_CHANNEL goes back to the channel watched before 7, which was 1.
        key(a, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals(1, a.currentChannel.index);
        // The channel being played is persisted by its URL under "last_channel".
        assertEquals(a.currentChannel.url, a.getSharedPreferences("iptv", 0).getString("last_channel", ""));
        waitFor(() -> a.player.isPlaying());
        // The first PLAY_PAUSE clears playWhenReady; the second resumes playback.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(a.player.getPlayWhenReady());
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> a.player.isPlaying());
        // With the info bar hidden, the first BACK press only arms the exit and the second one,
        // inside the time window, finishes the activity.
        a.hideInfoBar();
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedStreamRetriesThenShowsTheReason() throws Exception {
        PlayerActivity a = startWatching();
        ChannelInfo broken = new ChannelInfo("broken", 99, "Broken", "", "News",
                StandIn.BASE + "/live/demo/demo/999.ts", "", 0, "p1");
        // The URL asks for stream 999, which the server refuses; each failed attempt raises
        // retryCount.
        a.playChannel(broken);
        waitFor(() -> a.retryCount == 1);
        assertTrue(a.errorBanner.getText().toString().startsWith("Reconnecting to Broken"));
        // After four reconnect attempts, the banner switches from "Reconnecting" to the final
        // reason taken from the error.
        waitFor(() -> a.retryCount == 4 && a.errorBanner.getText().toString().contains("refused"));
        assertTrue(a.errorBanner.getText().toString().startsWith("Broken is not available right now"));
        assertTrue(a.playbackFailed);
    }

    @Test
    public void infoBarShowsChannelProgrammeNextAndClock() throws Exception {
        PlayerActivity a = startWatching();
        assertTrue(PlayerActivity.isShown(a.infoBar));
        // The title is the channel number, three spaces, then the name.
        assertEquals("1   Harbour News", a.titleText.getText().toString());
        assertTrue(a.programmeText.getText().toString().contains("–"));
        assertTrue(a.nextText.getText().toString().startsWith("Next"));
        assertFalse(a.clockText.getText().toString().isEmpty());
        int p = a.progressBar.getProgress();
        // The progress must lie strictly inside 0 and 1000, so the current programme is neither at
        // its start nor over.
        assertTrue("progress " + p, p > 0 && p < 1000);
        // The logo loads asynchronously, hence the wait.
        waitFor(() -> a.logoView.getDrawable() != null);
    }

    @Test
    public void browserGroupsFavouritesRecentsAndGroupEditor() throws Exception {
        PlayerActivity a = startWatching();
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // With channel 2 playing, OK opens the browser, and focus should land on the row of the
        // playing channel.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(PlayerActivity.isShown(a.menuPanel));
        idle(300);
        View focused = a.getWindow().getDecorView().findFocus();
        assertNotNull(focused);
        assertTrue(text(focused).contains("City Report 24"));
        // MENU in the browser marks the focused, current channel as a favourite.
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.channelStore.favorites.contains(a.currentChannel.url));
        // onGroupSelected is static and takes the activity, so a group can be chosen without
        // walking the list by keys.
        PlayerActivity.onGroupSelected(a, "\u2605 Favorites");
        assertEquals(1, a.groupChannels.size());
        PlayerActivity.onGroupSelected(a, "Recently watched");
        // Channel 2 was the last channel tuned, so it comes first in the recently watched list.
        assertEquals("City Report 24", ((ChannelInfo) a.groupChannels.get(0)).name);
        PlayerActivity.onGroupSelected(a, "Sports");
        assertEquals(2, a.groupChannels.size());
        // Opens the group editor dialog; its first focused row is the Movies group.
        PlayerActivity.onGroupSelected(a, "\u270e  Hide & reorder groups");
        idle(300);
        View row = window(a).findFocus();
        assertNotNull(row);
        assertTrue(text(row).contains("Movies"));
        // Each BACK closes one layer: first the editor, which returns to the browser with Movies
        // removed from groupNames, then the browser itself.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER); // hides the first entry
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(PlayerActivity.isShown(a.menuPanel));
        assertFalse(a.groupNames.contains("\ud83c\udfac  Movies"));
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(PlayerActivity.isShown(a.menuPanel));
    }

    @Test
    public void searchFindsChannelsAndUpcomingProgrammes() throws Exception {
        PlayerActivity a = startWatching();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Opens the on-screen keypad dialog, whose first focused key is "q".
        PlayerActivity.onGroupSelected(a, "\ud83d\udd0d  Search channels & shows");
        idle(300);
        Dialog keypad = ShadowDialog.getLatestDialog();
        assertTrue(keypad.isShowing());
        View q = keypad.getWindow().getDecorView().findFocus();
        assertEquals("q", ((TextView) q).getText().toString());
        // Setting the text directly is enough to run the search, as the wait on subtitleText
        // shows.
        a.searchBox.setText("news");
        waitFor(() -> a.subtitleText.getText().toString().contains("found"));
        // Channel matches come in list order: Harbour News first, then City Report 24.
        assertEquals("Harbour News", ((ChannelInfo) a.groupChannels.get(0)).name);
        assertEquals("City Report 24", ((ChannelInfo) a.groupChannels.get(1)).name);
        // searchCache is keyed by channel URL and keeps the matching upcoming programme for that
        // channel's row.
        assertNotNull("the upcoming programme is kept for the row", a.searchCache.get(((ChannelInfo) a.groupChannels.get(1)).url));
        // Clicking a key appends its letter to the current query.
        q.performClick();
        assertEquals("newsq", a.searchBox.getText().toString());
    }

    @Test
    public void guideMovesRecordsCancelsAndTunes() throws Exception {
        PlayerActivity a = startWatching();
        // DPAD_RIGHT from the player opens the guide; inside it, DOWN moves the channel row and
        // RIGHT moves to the next programme.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(PlayerActivity.isShown(a.epgPanel));
        EpgGridView grid = a.epgGrid;
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, grid.selectedIndex);
        ChannelInfo second = (ChannelInfo) grid.channels.get(1);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("a future programme", grid.currentStart > System.currentTimeMillis());
        // OK on a future programme schedules a recording for it; a second OK cancels that same
        // recording.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(RecordingManager.findOverlapping(a, second.url, grid.currentStart, grid.currentEnd));
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(RecordingManager.findOverlapping(a, second.url, grid.currentStart, grid.currentEnd));
        // PLAY_PAUSE in the guide jumps back to the programme airing now.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(grid.currentStart <= System.currentTimeMillis());
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(PlayerActivity.isShown(a.channelPanel));
        // MENU opens an action panel for the selected channel with a Watch row; BACK closes only
        // that panel.
        assertNotNull(menuRow(a, "\u25b6  Watch City Report 24"));
        key(a, KeyEvent.KEYCODE_BACK);
        // OK on the current programme tunes the selected channel, and the next BACK closes the
        // guide.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(second.url, a.currentChannel.url);
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(PlayerActivity.isShown(a.epgPanel));
    }

    @Test
    public void mainMenuRowsChangeSettingsAndExit() throws Exception {
        PlayerActivity a = startWatching();
        Context c = a.getApplicationContext();
        // Each row click closes the menu, so MENU reopens it before every row.
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(PlayerActivity.isShown(a.channelPanel));
        menuRow(a, "Picture size").performClick();
        idle(300);
        // The picture mode is stored per channel URL, and one click moves it to mode 1.
        assertEquals(1, app.ui.ProviderStore.getPictureMode(a, a.currentChannel.url));
        key(a, KeyEvent.KEYCODE_MENU);
        menuRow(a, "Smooth motion").performClick();
        idle(300);
        assertTrue(c.getSharedPreferences("app", 0).getBoolean("smooth_motion", false));
        key(a, KeyEvent.KEYCODE_MENU);
        menuRow(a, "Intro at start").performClick();
        idle(300);
        assertFalse(c.getSharedPreferences("app", 0).getBoolean("intro", true));
        key(a, KeyEvent.KEYCODE_MENU);
        // See-through and Skin open submenus whose indented rows then pick a value; Off stores 0
        // where the default read is 2.
        menuRow(a, "See-through").performClick();
        idle(300);
        menuRow(a, "       Off").performClick();
        idle(300);
        assertEquals(0, c.getSharedPreferences("app", 0).getInt("glass", 2));
        key(a, KeyEvent.KEYCODE_MENU);
        menuRow(a, "Skin").performClick();
        idle(300);
        menuRow(a, "       Ember").performClick();
        assertEquals("ember", c.getSharedPreferences("app", 0).getString("skin", ""));
        key(a, KeyEvent.KEYCODE_MENU);
        menuRow(a, "About").performClick();
        idle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // (?s) lets . match newlines, because the About text spans several lines.
        assertTrue(text(window(a)).matches("(?s).*Glass IPTV 1\\.0.*Guava: Apache.*Lesser General Public License, version 2\\.1.*"));
        ShadowDialog.getLatestDialog().dismiss();
        key(a, KeyEvent.KEYCODE_MENU);
        menuRow(a, "Settings").performClick();
        // getNextStartedActivity removes the intent it returns, so each launch is checked only
        // once.
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        key(a, KeyEvent.KEYCODE_MENU);
        menuRow(a, "Exit").performClick();
        idle(300);
        assertTrue(a.isFinishing());
    }

    @Test
    public void recentChannelsPanelPlaysACardAndHides() throws Exception {
        PlayerActivity a = startWatching();
        // Two UPs reach channel 3, which leaves channel 2 as the most recent earlier channel.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // FAST_FORWARD opens the recent-channels panel with the card of the last channel watched
        // focused.
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        View panel = a.channelHistoryPanel.container;
        assertTrue(PlayerActivity.isShown(panel));
        assertTrue(text(a.getWindow().getDecorView().findFocus()).contains("City Report 24"));
        // OK on a card tunes that channel and closes the panel.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, a.currentChannel.index);
        assertFalse(PlayerActivity.isShown(panel));
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(PlayerActivity.isShown(panel));
        // 12.5 s plus the 400 ms already idled by key() passes the panel's auto-hide delay.
        idle(12500);
        assertFalse("hides after 12 s", PlayerActivity.isShown(panel));
    }
}
