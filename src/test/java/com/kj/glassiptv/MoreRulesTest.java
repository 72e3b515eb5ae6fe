/*
 * Robolectric tests of the rules behind the player's jobs: when the premium gate opens and how
 * often the licence check repeats, how the multi-view grid moves its selection and releases
 * streams, how saved searches set a baseline and cap reported hits, and how a cancelled or failed
 * update download ends. The tests reuse MoreJobsTest's player(), prefs and installer shadow and
 * PlayerJobsTest's waits. Some app classes are called directly instead of through the menus.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.MoreJobsTest.app;
import static com.kj.glassiptv.MoreJobsTest.player;
import static com.kj.glassiptv.PlayerJobsTest.idle;
import static com.kj.glassiptv.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import app.tasks2.DownloadTask;
import app.ui.ChannelList;
import app.ui.MediaItem;
import app.ui.PremiumApi;
import app.ui.ProviderState;
import app.ui.ReleaseInfo;
import app.ui.ResultsAppender;
import app.ui.SearchIndex;
import app.ui.SearchResult;
import app.ui.UpdateManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the gate, multi-view, saved searches and the update download rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = MoreJobsTest.SystemInstallerSession.class)
public class MoreRulesTest {
    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @org.junit.Before
    public void freshRepository() {
        app.ui.ChannelRepository.instance = null; // one per process, loaded from this test's prefs
    }

    /**
     * Drains all started activities and counts those for PremiumActivity; each call empties the
     * queue, so a count covers only the starts since the previous call.
     */
    static int startedGates() {
        int n = 0;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(PremiumActivity.class.getName())) n++;
        return n;
    }

    @Test
    public void gateOpensOnceAnExpiredTrialLocksAndChecksAreThrottled() throws Exception {
        SharedPreferences premium = app().getSharedPreferences("premium", 0);
        // a trial that ended yesterday is the locked state
        premium.edit().putString("state", "trial").putLong("trial_ends", System.currentTimeMillis() - 86400000L).commit();
        // A trial that ended a day ago already reads as state 4, locked, before any activity runs.
        assertEquals(4, PremiumApi.accessState(app()));
        ActivityController<PlayerActivity> c = player();
        // Starting the player opens exactly one gate.
        assertEquals(1, startedGates());
        // A gate is built and its starts drained, so the resume below must not start a second one.
        Robolectric.buildActivity(PremiumActivity.class, new Intent(app(), PremiumActivity.class).putExtra("locked", true)).setup();
        startedGates();
        c.pause().resume();
        assertEquals("no second gate while one is open", 0, startedGates());

        // unlocked (state 1): a check tried less than a minute ago is not repeated
        premium.edit().clear().putLong("tried_at", System.currentTimeMillis() - 30000L).commit();
        // Example: tried_at is now minus 30000 ms, inside the one-minute window, so after the
        // resume it still equals tried.
        long tried = premium.getLong("tried_at", 0);
        c.pause().resume();
        idle(500);
        assertEquals(tried, premium.getLong("tried_at", 0));
        assertEquals(0, startedGates());
        // a minute later it asks the licence server again, and the refusal stores nothing
        premium.edit().putLong("tried_at", System.currentTimeMillis() - 61000L).commit();
        c.pause().resume();
        waitFor(() -> premium.getLong("tried_at", 0) > tried);
        idle(300);
        assertEquals(1, PremiumApi.accessState(app()));
        assertFalse(premium.contains("state") || premium.contains("ok_at"));
    }

    @Test
    public void multiViewGridPicksCellsWarnsOfFewConnectionsAndReleasesHiddenScreens() throws Exception {
        // The demo login allows one connection, which shows up as max_conns in the iptv prefs.
        PlayerActivity a = PlayerJobsTest.start(); // demo: one connection
        waitFor(() -> app().getSharedPreferences("iptv", 0).getInt("max_conns", 0) == 1);
        MultiViewActivity m = Robolectric.buildActivity(MultiViewActivity.class, new Intent(app(), MultiViewActivity.class)
                .putExtra("channel", a.currentChannel.url).putExtra("mode", 2)).setup().visible().get();
        idle(500);
        // Mode 2 asks for more screens than the single allowed stream, so the banner warns.
        assertTrue(m.bannerText.getText().toString().startsWith("Your plan allows 1 stream"));
        View root = m.getWindow().getDecorView();
        MoreJobsTest.send(root, KeyEvent.KEYCODE_BACK); // close the channel panel
        MoreJobsTest.send(root, KeyEvent.KEYCODE_DPAD_DOWN);
        // Cells are numbered row by row, row times 2 plus column, so row 1, column 1 is 3 and left
        // from it is 2.
        MoreJobsTest.send(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("row 1, column 1", 3, m.selectedScreen);
        MoreJobsTest.send(root, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, m.selectedScreen);
        // Gives screen 3 a channel, so switching to mode 2 starts its player and fallbackText
        // becomes non-null.
        m.screens[3].encodedImages = a.currentChannel;
        m.setLayoutMode(2);
        assertTrue(m.screens[3].fallbackText != null);
        // Back to two screens: the selection at hidden screen 3 resets to 0, screen 3's player is
        // released to null, and its cueTree view is hidden.
        m.setLayoutMode(1);
        assertEquals("a hidden selection falls back to the first screen", 0, m.selectedScreen);
        assertNull("hidden screens stop their streams", m.screens[3].fallbackText);
        assertEquals(View.GONE, ((View) m.screens[3].cueTree).getVisibility());
    }

    /**
     * Builds a MediaItem with the given id and title and fixed values for the other fields, used
     * as catalog entries and search hits below.
     */
    static MediaItem movie(String id, String title) {
        return new MediaItem(false, id, title, "", "", "mp4", "", 0L);
    }

    @Test
    public void savedSearchReportsOnlyUnseenTitlesAfterItsBaselineAndCapsEachBatch() throws Exception {
        PlayerActivity a = player().get();
        ProviderState s = new ProviderState();
        s.query = "storm";
        ArrayList<ProviderState> list = new ArrayList<>();
        list.add(s);
        ChannelList catalog = new ChannelList();
        catalog.channels.add(movie("1", "Storm Chasers"));
        ArrayList found = new ArrayList();
        // The first scan records the catalog as the baseline and reports nothing; the second
        // reports only the new id 2; the third finds id 2 already seen.
        SearchIndex.markSeen(list, catalog, false, found);
        assertTrue("the first scan only sets the baseline", found.isEmpty() && s.moviesChecked);
        catalog.channels.add(movie("2", "Storm Chasers 2"));
        SearchIndex.markSeen(list, catalog, false, found);
        assertEquals(1, found.size());
        SearchIndex.markSeen(list, catalog, false, found);
        assertEquals("a seen title is not reported again", 1, found.size());

        ArrayList<SearchResult> hits = new ArrayList<>();
        for (int i = 0; i < 20; i++) hits.add(new SearchResult("storm", movie("s" + i, "Storm " + i)));
        for (int i = 0; i < 20; i++) hits.add(new SearchResult("train", movie("t" + i, "Train " + i)));
        // Cleared so that its size after each call counts only what that ResultsAppender added.
        a.pendingFocusRequests.clear();
        SearchIndex.checkNewResults(app(), list, hits, new ResultsAppender(a));
        // 40 hits over two queries give 12 entries, six per query; 20 hits of one query give 12 as
        // well, so the cap covers the whole batch, shared among the queries present.
        assertEquals("two searches: six each", 12, a.pendingFocusRequests.size());
        a.pendingFocusRequests.clear();
        SearchIndex.checkNewResults(app(), list, new ArrayList<>(hits.subList(0, 20)), new ResultsAppender(a));
        assertEquals("one search: twelve", 12, a.pendingFocusRequests.size());
    }

    @Test
    public void downloadCancelAndFailureEndTheCheckWithoutInstalling() throws Exception {
        PlayerActivity a = player().get();
        ReleaseInfo release = new ReleaseInfo();
        release.tag = "v9.9.0";
        release.downloadUrl = StandIn.BASE + "/download/glassiptv-9.9.0.apk";
        MoreJobsTest.SystemInstallerSession.committed = null;
        // Set by hand as a running check would have it, so the test can see the task reset it.
        UpdateManager.checking = true;
        // A cancel flag of true stops the download: nothing is committed, no update.apk is left in
        // the cache and no reopen key is stored.
        new DownloadTask(a, release, new boolean[] {true}, new ProgressDialog(a), a, 1).run();
        idle(300);
        assertFalse(UpdateManager.checking);
        assertNull(MoreJobsTest.SystemInstallerSession.committed);
        assertFalse(new File(a.getCacheDir(), "update.apk").exists());
        assertFalse(a.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("reopen"));

        // A download that fails ends the check, commits nothing and shows a new toast instead of
        // installing.
        release.downloadUrl = StandIn.BASE + "/nothing-here.apk"; // 404
        UpdateManager.checking = true;
        String before = ShadowToast.getTextOfLatestToast();
        new DownloadTask(a, release, new boolean[] {false}, new ProgressDialog(a), a, 1).run();
        idle(300);
        assertFalse(UpdateManager.checking);
        assertNull(MoreJobsTest.SystemInstallerSession.committed);
        assertTrue(ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before));
    }
}
