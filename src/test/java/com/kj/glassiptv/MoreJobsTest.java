/*
 * Robolectric tests that drive the player activity through whole user jobs: the premium gate and
 * screen, multi-view, the where-to-watch search, saved searches and app updates. Each test writes
 * the login and app prefs and builds PlayerActivity through player(), which waits for channels. It
 * then clicks menu rows and takes the started intent off the shadow application to build the next
 * activity by hand, since Robolectric does not launch it. Shared helpers send keys, click menu
 * rows and find dialogs or labelled views. The SystemInstallerSession shadow keeps the status
 * receiver of an installer commit in a static field, so the update test can answer in place of the
 * system.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.PlayerJobsTest.idle;
import static com.kj.glassiptv.PlayerJobsTest.key;
import static com.kj.glassiptv.PlayerJobsTest.menuRow;
import static com.kj.glassiptv.PlayerJobsTest.text;
import static com.kj.glassiptv.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import app.ui.ChannelGroup;
import app.ui.ChannelInfo;
import app.ui.PremiumApi;
import app.ui.SearchIndex;
import app.ui.SyncStatus;
import app.ui.TagEntry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 26-29 (premium gate and screen, multi-view, where to watch, saved searches, updates), from the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = MoreJobsTest.SystemInstallerSession.class)
public class MoreJobsTest {
    /**
     * Runs once per class before any test, so StandIn.BASE, which player() and the prefs below
     * point at, answers the app's requests.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @org.junit.Before
    public void freshRepository() {
        app.ui.ChannelRepository.instance = null; // one per process, loaded from this test's prefs
    }

    /** The system's installer: a commit waits for the user's confirmation (the test answers for the system). */
    @Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
    public static class SystemInstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so the test can read it after the app commits; tests set it to null before
         * acting, so a receiver left by an earlier test cannot satisfy their wait.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only stores the receiver and sends no status, so the install stays pending until the
            // test sends an intent through this sender itself.
            committed = statusReceiver;
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The player with the family login (4 connections), intro off, channels loaded. */
    static ActivityController<PlayerActivity> player() throws Exception {
        // Writes the xtream login against StandIn.BASE with commit() rather than apply(), so the
        // values are on disk before setup() reads them.
        app().getSharedPreferences("iptv", Context.MODE_PRIVATE).edit().putString("type", "xtream")
                .putString("server", StandIn.BASE).putString("user", "family").putString("pass", "family").commit();
        // Sets intro to false before the activity is built, so its first read already sees it.
        app().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("intro", false).commit();
        // Leaves touch mode so focus and key handling behave as with a remote; the key-driven
        // steps below rely on focused views.
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup().visible()
                .windowFocusChanged(true); // the top window, as the window manager gives it
        PlayerActivity a = c.get();
        // Blocks until the channel list is loaded and a current channel is picked, so callers can
        // use a.currentChannel without a null check.
        waitFor(() -> !a.channelStore.allChannels.isEmpty() && a.currentChannel != null);
        return c;
    }

    /**
     * Opens the menu with the Menu key, then clicks each named row in turn and waits 300 ms after
     * each, so a submenu is in place before the next row is looked up; ("Multi-view", "2 channels
     * side by side") clicks the parent row, then the entry inside it.
     */
    static void clickMenu(PlayerActivity a, String... rows) {
        key(a, KeyEvent.KEYCODE_MENU);
        for (String row : rows) {
            menuRow(a, row).performClick();
            idle(300);
        }
    }

    /**
     * Drains the queue of started activities until one targets cls; intents for other classes are
     * consumed and lost, and an empty queue fails the test.
     */
    static Intent nextStarted(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /**
     * Returns the latest dialog only while it is an AlertDialog that is still showing, otherwise
     * null, so waitFor(() -> dialog() != null ...) polls until an alert is up.
     */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * Gathers the text of the dialog's whole window, so title, message and button labels can be
     * matched in one string.
     */
    static String dialogText(AlertDialog d) {
        return text(d.getWindow().getDecorView());
    }

    /**
     * Depth-first search for a TextView whose text equals label exactly; returns the first match
     * in child order, or null when there is none.
     */
    static View findText(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Sends a down event, then an up event 50 ms later, and idles 300 ms so the handlers have run
     * before the test asserts.
     */
    static void send(View root, int code) {
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        idle(300);
    }

    // ---- job 2: the premium gate ----------------------------------------------------------------

    @Test
    public void gateChecksEachResumeAndTheLockedStateOpensThePremiumScreen() throws Exception {
        ActivityController<PlayerActivity> c = player();
        SharedPreferences premium = app().getSharedPreferences("premium", 0);
        // the resume's background check asked the licence server, which refused: nothing is stored
        waitFor(() -> premium.contains("tried_at"));
        idle(500);
        // With no stored state the access state is 1, and the refused check wrote none of the
        // state keys.
        assertEquals(1, PremiumApi.accessState(app()));
        assertFalse(premium.contains("state") || premium.contains("trial_ends") || premium.contains("premium_until"));
        // Empties the started-activity queue, so the gate found below can only come from the
        // resume after the lock.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        premium.edit().putString("state", "locked").commit();
        // Pause and resume run the check again; with the stored state locked, it starts
        // PremiumActivity with the locked extra.
        c.pause().resume();
        Intent gate = nextStarted(PremiumActivity.class);
        assertTrue(gate.getBooleanExtra("locked", false));
    }

    // ---- job 3: the premium screen --------------------------------------------------------------

    @Test
    public void premiumScreenShowsStatusRequestsACodeRefreshesAndExitsWhenLocked() throws Exception {
        // Stores the locked state before the screen is built, so it opens as the locked gate.
        app().getSharedPreferences("premium", 0).edit().putString("state", "locked").commit();
        ActivityController<PremiumActivity> c = Robolectric.buildActivity(PremiumActivity.class,
                new Intent(app(), PremiumActivity.class).putExtra("locked", true)).setup();
        PremiumActivity p = c.get();
        TextView back = p.findViewById(R.id.btn_back);
        assertEquals("Exit Behemoth", back.getText().toString());
        assertTrue(p.instructionsText.getText().toString().contains("127.0.0.1:8480/account"));
        // the resumed screen asks for a linking code; the refusing server leaves the can't-reach texts
        waitFor(() -> p.codeHintText.getText().toString().startsWith("Trying again"));
        assertTrue(p.statusText.getText().toString().startsWith("Can't reach"));
        assertNull(p.code);

        // Waits for the first request to end, so the refresh click below is seen starting a new
        // request.
        waitFor(() -> !p.requestInFlight);
        p.findViewById(R.id.btn_refresh).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Checking"));
        assertTrue(p.requestInFlight);

        // On the locked screen the back button finishes the activity, and accessState still
        // reports 4, so leaving does not unlock.
        back.performClick();
        assertTrue(p.isFinishing());
        assertEquals(4, PremiumApi.accessState(app()));
    }

    // ---- job 26: multi-view ---------------------------------------------------------------------

    @Test
    public void multiViewTwoScreensSoundFollowsSelectionAndBackReturnsTheChannel() throws Exception {
        ActivityController<PlayerActivity> pc = player();
        PlayerActivity a = pc.get();
        ChannelInfo first = a.currentChannel;
        clickMenu(a, "Multi-view", "2 channels side by side");
        Intent open = nextStarted(MultiViewActivity.class);
        // The two-screen entry of the submenu arrives as mode 1.
        assertEquals(1, open.getIntExtra("mode", -1));

        MultiViewActivity m = Robolectric.buildActivity(MultiViewActivity.class, open).setup().visible().get();
        idle(500);
        // As the casts show, encodedImages holds each screen's ChannelInfo and fallbackText its
        // ExoPlayer; the first screen takes the player's current channel.
        assertEquals(first.url, ((ChannelInfo) m.screens[0].encodedImages).url);
        assertEquals("the second screen is picked, its channel list open", 1, m.selectedScreen);
        assertEquals(View.VISIBLE, m.channelPanel.getVisibility());
        View root = m.getWindow().getDecorView();
        // Down, then center, picks a row from the open channel list for the selected second
        // screen, which fills it and closes the panel.
        send(root, KeyEvent.KEYCODE_DPAD_DOWN);
        send(root, KeyEvent.KEYCODE_DPAD_CENTER);
        ChannelInfo second = (ChannelInfo) m.screens[1].encodedImages;
        assertNotNull(second);
        assertEquals(View.GONE, m.channelPanel.getVisibility());
        ExoPlayer p0 = (ExoPlayer) m.screens[0].fallbackText, p1 = (ExoPlayer) m.screens[1].fallbackText;
        // Sound follows the selected screen: its player is at volume 1 and the other at 0.
        assertEquals(0f, p0.getVolume(), 0f);
        assertEquals(1f, p1.getVolume(), 0f);

        // Left moves the selection to screen 0, and the volumes swap with it.
        send(root, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, m.selectedScreen);
        assertEquals(1f, p0.getVolume(), 0f);
        assertEquals(0f, p1.getVolume(), 0f);

        send(root, KeyEvent.KEYCODE_MENU);
        assertTrue(text(m.optionsList).contains("4 screens"));
        // Options are clicked by position, children 4 and 5, so reordering the options list breaks
        // these clicks.
        m.optionsList.getChildAt(4).performClick(); // picture-in-picture
        send(root, KeyEvent.KEYCODE_MENU);
        m.optionsList.getChildAt(5).performClick(); // swap big and small picture
        assertEquals(second.url, ((ChannelInfo) m.screens[0].encodedImages).url);

        send(root, KeyEvent.KEYCODE_BACK);
        assertTrue(m.isFinishing());
        // Results between hand-built activities are not delivered, so the multi-view result is
        // passed to the player by hand; the player then takes the channel now in screen 0.
        shadowOf(a).receiveResult(open, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals(second.url, a.currentChannel.url);
    }

    // ---- job 27: where to watch -----------------------------------------------------------------

    @Test
    public void whereToWatchFindsOffersIptvTitlesAndInstalledApps() throws Exception {
        // Registers an activity with a Leanback launcher filter, so the package manager reports it
        // as an installed TV app.
        ComponentName netflix = new ComponentName("com.netflix.ninja", "com.netflix.ninja.MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(netflix);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory("android.intent.category.LEANBACK_LAUNCHER");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(netflix, launcher);
        // Points the tmdb_* prefs at StandIn.BASE with a test key, so title lookups and images are
        // answered locally.
        app().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("tmdb_url", StandIn.BASE + "/3").putString("tmdb_image_url", StandIn.BASE + "/t/p/")
                .putString("tmdb_key", "test-key").commit();
        PlayerActivity a = player().get();
        clickMenu(a, "Streaming apps & search");
        StreamingActivity s = Robolectric.buildActivity(StreamingActivity.class, nextStarted(StreamingActivity.class))
                .setup().visible().get();
        // Before any search is typed, the registered app's package leads libraryResults.
        assertEquals("com.netflix.ninja", ((TagEntry) s.libraryResults.get(0)).name);

        s.searchField.setText("storm");
        // Typing starts the search; the wait needs exactly one title in appResults and the catalog
        // match shown in libraryList.
        waitFor(() -> s.appResults.size() == 1 && text(s.libraryList).contains("Storm Chasers"));
        ChannelGroup title = (ChannelGroup) s.appResults.get(0);
        StringBuilder offers = new StringBuilder();
        // Builds one string of offer names, tagging each SyncStatus with (iptv) when it has an
        // item and (app) when it has an installed app, so the asserts check both kinds and print
        // all offers on failure.
        for (Object o : title.providers) offers.append(((SyncStatus) o).name).append(((SyncStatus) o).item != null ? "(iptv)" : "")
                .append(((SyncStatus) o).app != null ? "(app)" : "").append(' ');
        assertTrue(offers.toString(), offers.toString().contains("(iptv)"));
        assertTrue(offers.toString(), offers.toString().contains("Netflix(app)"));
        assertTrue(offers.toString(), offers.toString().contains("Apple TV"));
    }

    // ---- job 28: saved searches -----------------------------------------------------------------

    @Test
    public void savedSearchIsSavedCheckedShownAndRemovedFromTheMenu() throws Exception {
        PlayerActivity a = player().get();
        a.showSearch();
        idle(300);
        a.searchBox.setText("train");
        Dialog d = ShadowDialog.getLatestDialog();
        // The save button is found by its exact label, star and two spaces included.
        View save = findText(d.getWindow().getDecorView(), "★  Save");
        save.performClick();
        idle(300);
        assertEquals(1, SearchIndex.loadSearchQueries(a).size());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Saved “train”"));
        d.dismiss();
        // Back closes the search, and the player's window must get focus again.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.hasWindowFocus());

        // a day later the movie catalog has a title the search has not seen
        SharedPreferences appPrefs = app().getSharedPreferences("app", Context.MODE_PRIVATE);
        // Rewrites the saved_searches JSON in place: lt is moved one day (86400000 ms) back, and
        // the bm and bs flags change from false to true.
        appPrefs.edit().putString("saved_searches", appPrefs.getString("saved_searches", "")
                .replaceFirst("\"lt\":\\d+", "\"lt\":" + (System.currentTimeMillis() - 86400000L))
                .replace("\"bm\":false", "\"bm\":true").replace("\"bs\":false", "\"bs\":true")).commit();
        // the periodic check finds the new catalog title and asks
        a.keepAliveTask.run();
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("New for your saved searches"));
        assertTrue(dialogText(dialog()).contains("Night Train"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Open"
        idle(300);
        // Open starts DetailsActivity for a movie; the extra's default of true would fail the
        // check if it were missing.
        assertTrue(nextStarted(DetailsActivity.class).getBooleanExtra("series", true) == false);

        // The saved query appears as a menu row; the neutral button of its dialog removes it,
        // leaving the stored list empty.
        clickMenu(a, "Saved searches", "🔍   train");
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("train"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(300);
        assertTrue(SearchIndex.loadSearchQueries(a).isEmpty());
    }

    // ---- job 29: updates ------------------------------------------------------------------------

    @Test
    public void updateIsCheckedDownloadedInstalledAndTheScreenReopens() throws Exception {
        // Allows package installs, so the download goes on to an installer session.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        PlayerActivity a = player().get();
        clickMenu(a, "Check for updates");
        waitFor(() -> dialog() != null && dialogText(dialog()).contains("Update available"));
        assertTrue(dialogText(dialog()).contains("9.9.0"));
        SystemInstallerSession.committed = null;
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> SystemInstallerSession.committed != null);
        // Before committing, the app stored the class of the screen to reopen under reopen.
        assertEquals(PlayerActivity.class.getName(), app().getSharedPreferences("updates", 0).getString("reopen", ""));

        // the system asks the user to confirm: the app starts the confirmation
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Answers as the system would, with a pending-user-action status that carries the confirm
        // intent, which the app must start.
        SystemInstallerSession.committed.sendIntent(app(), 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        idle(300);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());

        // installed: the new package reopens the player
        new RecordReceiver().onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(PlayerActivity.class.getName(), nextStarted(PlayerActivity.class).getComponent().getClassName());
        assertFalse(app().getSharedPreferences("updates", 0).contains("reopen"));
    }
}
