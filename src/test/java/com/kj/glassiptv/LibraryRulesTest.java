/*
 * Covers the rules behind the library screens, each tested against LibraryActivity, XtreamCatalog,
 * ProviderStore or VodPlayerListener on its own. The tests reuse LibraryJobsTest's helpers to open
 * screens and press keys, and its freshCatalog() resets the static caches and login before each
 * test. The tests check sort results and search matching on the movie catalog served by StandIn,
 * the keys of the category editor, and the thresholds for keeping a resume position. They also
 * check the episode queue and the order in which the VOD player retries, switches agent or
 * explains a failed title.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.PlayerJobsTest.idle;
import static com.kj.glassiptv.LibraryJobsTest.key;
import static com.kj.glassiptv.LibraryJobsTest.library;
import static com.kj.glassiptv.LibraryJobsTest.started;
import static com.kj.glassiptv.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import app.ui.MediaItem;
import app.ui.ProviderStore;
import app.ui.VodPlayerListener;
import app.ui.XtreamCatalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the library, details and VOD jobs rest on: sort orders, search, the category editor, resume and the player's error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LibraryRulesTest {
    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @Before
    public void provider() {
        // Uses the same reset as the job tests, so no catalog cache survives from an earlier test.
        new LibraryJobsTest().freshCatalog();
    }

    static List<String> titles(List items) {
        ArrayList<String> out = new ArrayList<>();
        // Strips a trailing " (year)" so the titles can be compared by name alone, for example
        // "Iron Bridge (2019)" becomes "Iron Bridge".
        for (Object o : items) out.add(((MediaItem) o).title.replaceAll(" \\(\\d+\\)$", ""));
        return out;
    }

    @Test
    public void sixSortOrders() throws Exception {
        LibraryActivity l = library(false);
        String[][] expected = {
            {"Storm Chasers", "Iron Bridge", "Summer in Rome", "The Wrong Wedding", "Night Train"},
            {"Storm Chasers", "Iron Bridge", "Summer in Rome", "The Wrong Wedding", "Night Train"},
            {"Iron Bridge", "Night Train", "Storm Chasers", "Summer in Rome", "The Wrong Wedding"},
            {"The Wrong Wedding", "Summer in Rome", "Storm Chasers", "Night Train", "Iron Bridge"},
            {"Night Train", "Storm Chasers", "Summer in Rome", "Iron Bridge", "The Wrong Wedding"},
            {"Summer in Rome", "Storm Chasers", "The Wrong Wedding", "Iron Bridge", "Night Train"},
        };
        // Each mode is set directly and the "All" list is sorted again. Mode 2 is A → Z and mode 3
        // is Z → A.
        for (int mode = 0; mode < 6; mode++) {
            l.sortMode = mode;
            assertEquals("mode " + mode, Arrays.asList(expected[mode]), titles(l.sortItems(l.itemsFor("All"))));
        }
        l.sortMode = 2;
        // No shelf ids are saved in this test, so the shelf is empty whatever the sort mode.
        assertEquals("the shelf keeps its own order", Collections.emptyList(), l.itemsFor("Continue watching"));
    }

    @Test
    public void searchNeedsEveryTokenFoldsAccentsAndSkipsHiddenCategories() throws Exception {
        LibraryActivity l = library(false);
        // Matching ignores case and the accent on "Ô", and the extra space between words makes no
        // difference. The title must contain every word, in any order.
        assertEquals(Arrays.asList("Summer in Rome"), titles(XtreamCatalog.searchItems(l.library, "r\u00d4me  SUMMER")));
        // No title has both words, so nothing matches.
        assertEquals(Collections.emptyList(), titles(XtreamCatalog.searchItems(l.library, "rome train")));
        // The hidden categories are a JSON array in preferences. Titles in a hidden category stay
        // out of search results as well.
        l.getSharedPreferences("iptv", 0).edit().putString("hidden_movies", "[\"Drama\"]").commit();
        l.refreshLists();
        l.searchField.setText("train");
        idle(600);
        assertEquals(0, l.shownItems.size());
        assertEquals("No movies match \u201ctrain\u201d", l.emptyText.getText().toString());
    }

    @Test
    public void categoryEditorHidesAndMoves() throws Exception {
        LibraryActivity l = library(false);
        LibraryActivity.selectCategory(l, "\u270E  Hide & reorder categories");
        idle(300);
        // From the editor's first focus, three DOWN presses reach Action. The later keys hide it,
        // pick up Comedy and move it above Action.
        for (int i = 0; i < 3; i++) key(l, KeyEvent.KEYCODE_DPAD_DOWN); // Action
        key(l, KeyEvent.KEYCODE_DPAD_CENTER);                             // hidden
        key(l, KeyEvent.KEYCODE_DPAD_DOWN);                               // Comedy
        key(l, KeyEvent.KEYCODE_DPAD_RIGHT);                              // picked up
        key(l, KeyEvent.KEYCODE_DPAD_UP);                                 // above Action
        key(l, KeyEvent.KEYCODE_DPAD_CENTER);                             // put down
        key(l, KeyEvent.KEYCODE_BACK);                                    // done
        // Action no longer shows as a category. The shelf is missing because no shelf ids are
        // saved.
        assertEquals(Arrays.asList("Recently added", "All", "Comedy", "Drama", "\u270E  Hide & reorder categories"), l.categories);
        // Hiding Action removes its titles from "All" too, leaving three of the five.
        assertEquals(3, l.itemsFor("All").size());
        assertTrue(ProviderStore.getHiddenSet(l, "movies").contains("Action"));
    }

    @Test
    public void resumeThresholdsAndProgressInThousandths() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences r = ProviderStore.getResumePrefs(c);
        // Positions and lengths are in milliseconds: 20 s into 600 s is under the 30 s minimum, so
        // nothing is saved.
        ProviderStore.saveResumePosition(c, "m1", 20_000, 600_000);
        assertFalse("under 30 s nothing is kept", r.contains("p_m1"));
        ProviderStore.saveResumePosition(c, "m1", 300_000, 600_000);
        // Progress is given in thousandths: 300,000 / 600,000 = 500.
        assertEquals(500, ProviderStore.getProgressPercent(c, "m1"));
        ProviderStore.saveResumePosition(c, "m1", 520_000, 600_000);
        // At 520 s of 600 s only 80 s are left, which is under 90 s. The title is marked watched,
        // and its position and progress are cleared.
        assertFalse("under 90 s left counts as watched", r.contains("p_m1"));
        assertTrue(r.getBoolean("w_m1", false));
        assertEquals(0, ProviderStore.getProgressPercent(c, "m1"));
        ProviderStore.saveResumePosition(c, "m2", 2_850_000, 3_000_000);
        // 2,850,000 of 3,000,000 is 95 %. 150 s are still left, so only the percentage rule can
        // mark it watched.
        assertTrue("over 94 % counts as watched", r.getBoolean("w_m2", false));
    }

    @Test
    public void episodesPlayInARowAndAdvanceMarksThePreviousWatched() throws Exception {
        DetailsActivity d = LibraryJobsTest.details(true, "602").get();
        waitFor(() -> d.playButton.isEnabled());
        assertEquals("\u25b6  Play S1 E1", d.playButton.getText().toString());
        // The series has four episodes, and the player gets all of them, so they play one after
        // another.
        assertEquals(4, d.list.getAdapter().getItemCount());
        d.playButton.performClick();
        VodPlayerActivity v = started(d, VodPlayerActivity.class).get();
        assertEquals(4, v.urls.length);
        assertEquals(StandIn.BASE + "/series/demo/demo/60212.mp4", v.urls[1]);
        waitFor(() -> v.player != null && v.player.getCurrentMediaItemIndex() >= 1);
        SharedPreferences r = ProviderStore.getResumePrefs(v);
        // When the player moves to the second episode, the first is marked watched and "le_602"
        // records the episode now playing.
        assertTrue(r.getBoolean("w_e60211", false));
        assertEquals("60212", r.getString("le_602", ""));
        assertEquals("The Little Bakers (2021)  \u00b7  S1 E2  \u00b7  The Little Bakers S1E2", v.sizeLabel.getText().toString());
    }

    @Test
    public void playerErrorsRetryThenSwitchAgentsThenExplain() throws Exception {
        String url = StandIn.BASE + "/series/demo/demo/60111.mp4";
        VodPlayerActivity v = Robolectric.buildActivity(VodPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), VodPlayerActivity.class)
                .putExtra("urls", new String[] {url}).putExtra("titles", new String[] {"E1"}).putExtra("keys", new String[] {"e60111"})).setup().get();
        VodPlayerListener l = new VodPlayerListener(v);
        for (int i = 1; i <= 3; i++) {
            // 2008 is the read-position-out-of-range code in media3. Each of the first three such
            // errors counts up retryCount and shows "Retrying…".
            l.onPlayerError(new PlaybackException("source", null, 2008)); // the length did not fit
            assertEquals(i, v.retryCount);
            assertEquals("Retrying\u2026", v.hintLabel.getText().toString());
        }
        // The retries have switched the player to its fallback.
        assertTrue(v.usesFallback);
        l.onPlayerError(new PlaybackException("source", null, 2008));
        assertTrue("three retries only", v.hintLabel.getText().toString().startsWith("This title could not be played."));

        // Starting at agent 3, one 403 moves to agent 4. From 4 a second 403 finds no further
        // agent, so an explanation is shown instead.
        v.userAgentIndex = 3;
        l.onPlayerError(refused(403, url));
        assertEquals("403 moves to the next agent", 4, v.userAgentIndex);
        l.onPlayerError(refused(403, url));
        assertEquals("no agent is left", 4, v.userAgentIndex);
        assertTrue(v.hintLabel.getText().toString().contains("The provider refused it"));
        // A 404 gets its own message, separate from a refusal.
        l.onPlayerError(refused(404, url));
        assertTrue(v.hintLabel.getText().toString().startsWith("This title isn't available from your provider right now"));
    }

    static PlaybackException refused(int code, String url) {
        // Wraps an HTTP error with the given status in a PlaybackException marked as a bad HTTP
        // status, the form media3 uses to report such errors.
        InvalidResponseCodeException e = new InvalidResponseCodeException(code, "refused", new IOException(), Collections.emptyMap(),
                new DataSpec(Uri.parse(url)), "no".getBytes());
        return new PlaybackException("source", e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }
}
