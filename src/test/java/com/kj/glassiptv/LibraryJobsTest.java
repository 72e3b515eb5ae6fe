/*
 * Runs the library, details and VOD screens end to end, sending remote-control key events that
 * imitate how a TV window routes them. The static helpers here are reused by LibraryRulesTest:
 * key() presses a key, started()/next() turn a recorded start intent into a running activity, and
 * library()/details() open a screen and wait for its data. Before every test the static
 * XtreamCatalog caches are emptied and the xtream login is pointed at StandIn.BASE. Each test then
 * follows one path: from the player's group list into the library, from a poster into details and
 * playback, and inside the VOD player.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.PlayerJobsTest.idle;
import static com.kj.glassiptv.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import app.ui.MediaItem;
import app.ui.XtreamCatalog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17-19: the movie and series library, the details page and the VOD player, run from the player with remote keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LibraryJobsTest {
    /**
     * Brings up the provider server that every catalog, details and stream request goes to.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    /** The catalog caches are static and outlive a test's application: start each test without them. */
    @Before
    public void freshCatalog() {
        resetCatalog();
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putString("type", "xtream")
                .putString("server", StandIn.BASE).putString("user", "demo").putString("pass", "demo").commit();
        // Outside touch mode, views take focus as they do under a D-pad.
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false); // a TV has no touch mode
    }

    static void resetCatalog() {
        // Raises the generation counter as well as emptying the static caches and the pending
        // listeners.
        XtreamCatalog.generation++;
        XtreamCatalog.pendingListeners.clear();
        XtreamCatalog.cachedGroups.clear();
        XtreamCatalog.cacheKeys.clear();
        XtreamCatalog.cachedResults.clear();
        XtreamCatalog.lastGroups.clear();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns a dialog only while it is still showing, so a dismissed one is never used as the
        // key target.
        return d != null && d.isShowing() ? d : null;
    }

    static void key(Activity a, int code) {
        Dialog d = dialog();
        // A showing dialog gets the keys before the activity does.
        View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        boolean used = root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        // Both the down and the up event count: if either is handled, the key counts as used.
        used |= root.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        // What the window host does with an unused arrow key: it moves the focus.
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View f = root.findFocus();
        // The focus is only moved when nothing handled the key, the key is an arrow and a view has
        // focus.
        View to = !used && dir != 0 && f != null ? f.focusSearch(dir) : null;
        if (to != null) to.requestFocus(dir);
        idle(400);
    }

    /** Starts the activity the given one asked for, as the host would. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Robolectric only records the intent that asked for the activity. The test checks it was
        // recorded and names the expected class, then builds that activity from it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().visible();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    static LibraryActivity library(boolean series) throws Exception {
        LibraryActivity l = Robolectric.buildActivity(LibraryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class).putExtra("series", series)).setup().visible().get();
        // The library counts as loaded only when both the library and a non-empty category list
        // are present.
        waitFor(() -> l.library != null && !l.categories.isEmpty());
        return l;
    }

    static ActivityController<DetailsActivity> details(boolean series, String id) throws Exception {
        ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("series", series).putExtra("id", id)).setup().visible();
        // The details screen counts as loaded once its groups are set.
        waitFor(() -> c.get().groups != null);
        return c;
    }

    @Test
    public void libraryFromGroupRowSortNamesSearchAndShelfMenu() throws Exception {
        // Two saved ids make a two-item "Continue watching" shelf, with 502 listed first.
        RuntimeEnvironment.getApplication().getSharedPreferences("resume", 0).edit().putString("cw_m", "502\n501").commit();
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
        waitFor(() -> p.currentChannel != null);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER); // closes the intro
        key(p, KeyEvent.KEYCODE_DPAD_LEFT); // channel list
        key(p, KeyEvent.KEYCODE_DPAD_LEFT); // group list
        for (int i = 0; i < 5; i++) key(p, KeyEvent.KEYCODE_DPAD_UP);
        // Five UP presses from the group where the list opens reach the "Movies" row.
        key(p, KeyEvent.KEYCODE_DPAD_CENTER); // "Movies"
        LibraryActivity l = next(p, LibraryActivity.class);
        waitFor(() -> l.library != null);
        assertEquals(Arrays.asList("Continue watching", "Recently added", "All", "Action", "Comedy", "Drama", "\u270E  Hide & reorder categories"), l.categories);
        // The library opens on the shelf because the shelf has items.
        assertEquals("Continue watching", l.currentCategory);
        assertEquals("Iron Bridge (2019)", ((MediaItem) l.shownItems.get(0)).title);

        l.categoryList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        assertEquals("Recently added", l.currentCategory);
        l.sortButton.performClick();
        // Item 2 of the sort dialog is A → Z, which is stored as mode 2.
        shadowOf((AlertDialog) dialog()).clickOnItem(2); // A -> Z
        idle(200);
        assertEquals(2, l.getSharedPreferences("app", 0).getInt("lib_sort_movies", 0));
        assertEquals("Iron Bridge (2019)", ((MediaItem) l.shownItems.get(0)).title);
        assertEquals("The Wrong Wedding (2020)", ((MediaItem) l.shownItems.get(4)).title);

        l.viewToggleButton.performClick();
        idle(200);
        assertTrue(l.getSharedPreferences("app", 0).getBoolean("lib_names_movies", false));
        assertEquals("\u2630  Names", l.viewToggleButton.getText().toString());

        l.searchField.setText("ROME");
        // The search only runs after a debounce, so a 600 ms idle comes first.
        idle(600); // the debounce
        assertEquals(1, l.shownItems.size());
        assertTrue(l.headerText.getText().toString().startsWith("Search \u201cROME\u201d"));

        l.searchField.setText("");
        idle(600);
        LibraryActivity.selectCategory(l, "Continue watching");
        idle(300);
        LibraryActivity.showItemMenu(l, (MediaItem) l.shownItems.get(0));
        // The third menu entry counts both shelf items.
        assertEquals("\u2717   Remove all  (2)", ((AlertDialog) dialog()).getListView().getAdapter().getItem(2));
        shadowOf((AlertDialog) dialog()).clickOnItem(2);
        idle(200);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("", l.getSharedPreferences("resume", 0).getString("cw_m", ""));
        // An empty shelf drops out of the category list.
        assertFalse(l.categories.contains("Continue watching"));
    }

    @Test
    public void detailsShowFactsPlayAndResume() throws Exception {
        LibraryActivity l = library(false);
        LibraryActivity.selectCategory(l, "All");
        idle(300);
        int at = -1;
        // Finds 502's position in the "All" list instead of relying on a fixed index.
        for (int i = 0; i < l.shownItems.size(); i++) if (((MediaItem) l.shownItems.get(i)).id.equals("502")) at = i;
        l.itemGrid.findViewHolderForAdapterPosition(at).itemView.performClick();
        ActivityController<DetailsActivity> dc = started(l, DetailsActivity.class);
        DetailsActivity d = dc.get();
        waitFor(() -> d.groups != null);
        assertEquals("Iron Bridge (2019)", d.title.getText().toString());
        assertTrue(d.info.getText().toString(), d.info.getText().toString().startsWith("2019   \u00b7   Action   \u00b7   98 min   \u00b7   \u2605 6.4"));
        assertTrue(d.cast.getText().toString().contains("Director: John Hale"));
        // With no saved position, the Resume button is hidden.
        assertEquals(View.GONE, d.resumeButton.getVisibility());

        d.playButton.performClick();
        Intent play = shadowOf(d).getNextStartedActivity();
        // The VOD address is built from the saved server, user and password plus the id and
        // extension. The resume key is "m" followed by the id.
        assertEquals(StandIn.BASE + "/movie/demo/demo/502.mkv", play.getStringArrayExtra("urls")[0]);
        assertEquals("m502", play.getStringArrayExtra("keys")[0]);
        assertEquals(0L, play.getLongExtra("start", -1));
        // Starting playback puts the title on the shelf.
        assertEquals("502", d.getSharedPreferences("resume", 0).getString("cw_m", ""));

        // 72,000 ms of 300,000 ms saved, which reads as 1:12.
        d.getSharedPreferences("resume", 0).edit().putLong("p_m502", 72_000).putLong("d_m502", 300_000).commit();
        // The resume button is refreshed when the activity comes back to the front.
        dc.pause().stop().restart().resume(); // back from the player
        assertEquals("\u25b6  Resume from 1:12", d.resumeButton.getText().toString());
        assertEquals("Play from start", d.playButton.getText().toString());
        d.resumeButton.performClick();
        assertEquals(72_000L, shadowOf(d).getNextStartedActivity().getLongExtra("start", -1));
    }

    @Test
    public void vodPlayerSwitchesAgentSeeksSavesAndChangesPicture() throws Exception {
        DetailsActivity d = details(false, "501").get();
        d.playButton.performClick();
        ActivityController<VodPlayerActivity> vc = started(d, VodPlayerActivity.class);
        VodPlayerActivity v = vc.get();
        waitFor(() -> v.player != null && v.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        // The first user agent gets refused by the server, so the player moves to index 1 and
        // stores that agent for later VOD playback.
        assertEquals("the app's own agent is refused, the next one plays", 1, v.userAgentIndex);
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", v.getSharedPreferences("iptv", 0).getString("vod_ua", ""));

        v.playerView.hideController();
        long before = v.player.getCurrentPosition();
        // The controller is hidden first, so the key reaches the player's own seek handling.
        key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(500); // applied 450 ms after the last press
        // One right press moves forward by about 30 s. A 1 s margin is allowed for the clock.
        assertTrue(v.player.getCurrentPosition() >= before + 29_000);

        key(v, KeyEvent.KEYCODE_MENU);
        // MENU moves the picture size to the next mode, stores it and shows a hint.
        assertEquals(1, v.getSharedPreferences("app", 0).getInt("pic_vod", 0));
        assertTrue(v.hintLabel.getText().toString().startsWith("Picture size: "));

        vc.pause();
        long saved = v.getSharedPreferences("resume", 0).getLong("p_m501", 0);
        // Pausing saves the position. After the seek it is past 30 s, the least that is kept.
        assertTrue("saved " + saved, saved >= 30_000);
    }
}
