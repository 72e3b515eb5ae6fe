/*
 * Robolectric tests that start the setup and channel-data flows the way the app does, on the
 * StandIn provider. They cover the redirect from PlayerActivity to SetupActivity, the setup form,
 * the free-list note and preset picker, the setup web page on port 8090, channel and guide caches,
 * and switching between several providers. start() builds each activity and records its controller
 * so tearDown can destroy them in reverse order, and started() finds the activity intent the app
 * queued. Screen collects what ChannelRepository reports, and drain waits for the repository's
 * executor before the test reads that state.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.PlayerJobsTest.idle;
import static com.kj.glassiptv.PlayerJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.DialogClickListener;
import app.ui.PlaybackListener;
import app.ui.PlayerActionTask;
import app.ui.PlayerMenuTask;
import app.ui.ProviderStore;
import app.ui.SourceConfig;
import app.ui.TagEntry;
import app.ui.UiRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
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

/** Setup and channel data jobs 1 and 4-8, each started as the app starts them, on the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SetupJobsTest {
    static final String M3U = StandIn.BASE + "/get.php?username=demo&password=demo";
    /**
     * Controllers in the order they were built; tearDown walks the list backwards.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ChannelRepository.instance = null; // one per process, loaded from this test's prefs
        ProviderStore.activeProvider = null;
        // Leaves touch mode, as on a device driven by a remote, so views take focus the way they
        // do under key input.
        android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
    }

    @After
    public void tearDown() {
        // Errors are ignored because a test may already have destroyed a controller itself, as the
        // cache test does with its first player.
        for (int i = open.size() - 1; i >= 0; i--) try { open.get(i).pause().stop().destroy(); } catch (Exception e) { }
    }

    <T extends Activity> ActivityController<T> start(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test touches them.
        ActivityController<T> a = Robolectric.buildActivity(c, intent).setup();
        open.add(a);
        return a;
    }

    /** The next screen the app asked for, skipping any other. */
    Intent started(Class<?> c) {
        Intent next;
        // Each call removes one queued intent, so intents skipped here are gone for later calls.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) return next;
        }
        // Reached once the queue is empty without a match.
        throw new AssertionError("the app did not open " + c.getSimpleName());
    }

    static void m3uProvider(Context c, String pid, String url) {
        // commit() writes synchronously, so the prefs are in place before ChannelRepository reads
        // them.
        ProviderStore.getProviderPrefs(c, pid).edit().putString("type", "m3u").putString("m3u", url).commit();
    }

    /** Collects the repository's status texts and ready events, as a screen does. */
    static final class Screen implements PlaybackListener {
        /**
         * Synchronized so the polling test thread can read the list while another thread adds to
         * it.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());
        /**
         * Plain counter, read only after drain has waited for the executor.
         */
        int ready;

        @Override
        public void showMessage(String text, boolean isError) {
            messages.add(text);
        }

        @Override
        public void onReady() {
            ready++;
        }
    }

    static void drain(ChannelRepository repo) throws Exception {
        // An empty task queued behind the repository's work; once it is done, idle(200) leaves
        // time for results posted back to be delivered.
        Future<?> f = repo.executor.submit(() -> { });
        waitFor(f::isDone);
        idle(200);
    }

    @Test
    public void startWithoutProviderOpensTheSetupScreen() throws Exception {
        // With no provider saved, PlayerActivity asks for SetupActivity, and that intent is used
        // to start it.
        start(PlayerActivity.class, null);
        SetupActivity s = start(SetupActivity.class, started(SetupActivity.class)).get();
        // The form opens on the Xtream tab, with the M3U fields hidden.
        assertTrue(s.xtreamTab.isSelected());
        assertEquals(View.GONE, s.m3uSection.getVisibility());
    }

    @Test
    public void formConnectsShowsTheErrorAndSplitsAPastedLink() throws Exception {
        SetupActivity s = start(SetupActivity.class, null).get();
        // The tabs toggle the M3U section: shown on the M3U tab, hidden again on Xtream.
        s.m3uTab.performClick();
        assertEquals(View.VISIBLE, s.m3uSection.getVisibility());
        s.xtreamTab.performClick();
        assertEquals(View.GONE, s.m3uSection.getVisibility());
        s.serverInput.setText(StandIn.BASE);
        s.userInput.setText("demo");
        s.passwordInput.setText("wrong");
        s.userAgentInput.setText("TestBox/2");
        // Typed as -20; the prefs are expected to hold -12 after saving.
        s.epgShiftInput.setText("-20");
        s.saveButton.performClick();
        // The button stays disabled while the login runs, and waitFor waits for it to come back.
        assertFalse(s.saveButton.isEnabled());
        waitFor(s.saveButton::isEnabled);
        assertEquals("Channel list update failed: Login refused – check the username and password", s.statusView.getText().toString());
        assertEquals(-12, s.prefs.getInt("epg_shift", 0));
        assertEquals("TestBox/2", s.prefs.getString("ua", ""));

        // A full get.php link pasted as the server is split on save: username and password go to
        // their fields, and output=m3u8 becomes the format.
        s.serverInput.setText(StandIn.BASE + "/get.php?username=demo&password=demo&type=m3u_plus&output=m3u8");
        s.saveButton.performClick();
        assertEquals("demo", s.userInput.getText().toString());
        assertEquals("demo", s.passwordInput.getText().toString());
        assertEquals("m3u8", s.prefs.getString("format", ""));
        // A working login finishes the setup screen and opens the player, with the repository
        // already holding the 10 channels.
        waitFor(s::isFinishing);
        assertNotNull(started(PlayerActivity.class));
        assertEquals(10, s.providerRepository.allChannels.size());
        assertTrue(((ChannelInfo) s.providerRepository.allChannels.get(0)).epg.endsWith("/live/demo/demo/101.m3u8"));
        // The provider's display name is taken from the server's host.
        assertEquals("127.0.0.1", ProviderStore.getProviderName(app, "p1"));
    }

    @Test
    public void freeChannelListNoteOncePickerFillsTheFormAndConnects() throws Exception {
        SetupActivity s = start(SetupActivity.class, null).get();
        // The first press shows the note, an AlertDialog with no list; its positive button leads
        // to the preset picker.
        s.findViewById(R.id.privacy_button).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull("the note has no list", note.getListView());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(25, picker.getListView().getAdapter().getCount());
        // Picking row 1 fills the M3U address from the preset's row[1] and the guide from row[2],
        // or "none" when row[2] is null.
        picker.getListView().performItemClick(null, 1, 1);
        String[] row = ProviderStore.playlistPresets[1];
        assertEquals("https://raw.githubusercontent.com/Free-TV/IPTV/master/" + row[1], s.m3uInput.getText().toString());
        assertEquals("m3u", s.prefs.getString("type", ""));
        assertEquals(s.m3uInput.getText().toString(), s.prefs.getString("m3u", ""));
        assertEquals(row[2] == null ? "none" : "https://epgshare01.online/epgshare01/epg_ripper_" + row[2] + ".xml.gz", s.prefs.getString("epg", ""));
        // Choosing a preset saves it and starts connecting at once, so the button is disabled.
        assertFalse("connecting", s.saveButton.isEnabled());

        s.findViewById(R.id.privacy_button).performClick();
        // The second press goes straight to the picker, which has a list.
        assertNotNull("the note shows only once", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
    }

    /** Sends one request to the setup page on :8090, waiting for the screen's server to listen. */
    static String http(String head, byte[] body) throws Exception {
        // The screen's server may not listen yet, so refused connections are retried every 50 ms;
        // once i passes 100, after about 5 seconds, the refusal is thrown. Any other I/O error is
        // thrown at once.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8090)) {
                OutputStream out = socket.getOutputStream();
                // Header bytes are sent as ISO-8859-1; the blank line after Connection: close ends
                // the head, and Content-Length tells the server how much body follows.
                out.write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until the server closes the socket, which Connection: close asks for.
                for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
                return reply.toString("UTF-8");
            } catch (java.net.ConnectException notYet) {
                if (i > 100) throw notYet;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void webPageShowsTheFormAndAppliesFieldsAndUploads() throws Exception {
        SetupActivity s = start(SetupActivity.class, null).get();
        // The POSTs run on this thread so the test thread stays free to poll with waitFor while
        // the screen works on the submission.
        ExecutorService phone = Executors.newSingleThreadExecutor();
        try {
            assertTrue(http("GET / HTTP/1.1\r\nHost: tv\r\n", new byte[0]).contains("<input name=\"server\""));

            byte[] fields = ("type=xtream&server=" + StandIn.BASE + "&user=demo&pass=wrong&format=ts").getBytes(StandardCharsets.UTF_8);
            // A wrong password: the reply page carries the error in the err paragraph, and the
            // form fields on the screen are filled from the submitted ones.
            Future<String> refused = phone.submit(() -> http("POST / HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n", fields));
            waitFor(refused::isDone);
            assertTrue(refused.get(), refused.get().contains("<p class=\"err\">Channel list update failed: Login refused"));
            assertEquals("demo", s.userInput.getText().toString());

            ByteArrayOutputStream upload = new ByteArrayOutputStream();
            upload.write("--XyZ\r\nContent-Disposition: form-data; name=\"playlist\"; filename=\"tv.m3u\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new URL(M3U).openStream()) { in.transferTo(upload); }
            upload.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            Future<String> loaded = phone.submit(() -> http("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n", upload.toByteArray()));
            waitFor(loaded::isDone);
            assertTrue(loaded.get(), loaded.get().contains("<p class=\"ok\">Done – 10 channels loaded."));
            assertEquals("file://" + new File(app.getFilesDir(), "playlist.m3u").getAbsolutePath(), s.prefs.getString("m3u", ""));
            assertTrue(s.isFinishing());
        } finally {
            phone.shutdownNow();
        }
    }

    @Test
    public void channelsAndGuideLoadCacheRestoresStaleRefreshesAndReload() throws Exception {
        m3uProvider(app, "p1", M3U);
        Screen screen = new Screen();
        // Registered before the player starts, so the screen also gets the first load's messages.
        ChannelRepository.getInstance(app).pendingList.add(screen);
        ActivityController<PlayerActivity> first = start(PlayerActivity.class, null);
        waitFor(() -> screen.messages.contains("TV guide loaded for 10 channels"));
        assertTrue(screen.messages.contains("10 channels loaded"));
        assertTrue(new File(app.getFilesDir(), "channels.bin").exists());
        assertTrue(new File(app.getFilesDir(), "epg.bin").exists());

        // Menu entry 11 reloads both the channels and the guide, so each message is expected a
        // second time.
        new PlayerMenuTask(first.get(), 11).run(); // menu: Reload channels & guide
        waitFor(() -> Collections.frequency(screen.messages, "TV guide loaded for 10 channels") == 2);
        assertEquals(2, Collections.frequency(screen.messages, "10 channels loaded"));
        // Destroyed here to simulate the app closing before the next start.
        first.pause().stop().destroy();

        // Next start: both caches are read back and nothing is fetched.
        ChannelRepository.instance = null;
        // A fresh instance reads the prefs and the cache files written above.
        ChannelRepository repo = ChannelRepository.getInstance(app);
        Screen next = new Screen();
        repo.pendingList.add(next);
        repo.refreshAsync();
        drain(repo);
        // One ready event and no messages at all mean the lists came from the caches and nothing
        // was fetched.
        assertEquals(1, next.ready);
        assertEquals(10, repo.allChannels.size());
        assertFalse(repo.guide.schedules.isEmpty());
        assertEquals(Collections.emptyList(), next.messages);

        // A channel list older than 12 hours is fetched again at the next start.
        SourceConfig p1 = (SourceConfig) repo.providers.get(0);
        // Moves the last refresh back 13 hours, past the 12-hour age limit, and saves it so the
        // next instance reads the older time.
        p1.lastRefresh -= 13 * 3600_000L;
        ChannelRepository.saveChannels(p1);
        ChannelRepository.instance = null;
        repo = ChannelRepository.getInstance(app);
        Screen later = new Screen();
        repo.pendingList.add(later);
        repo.refreshAsync();
        drain(repo);
        assertTrue(later.messages.toString(), later.messages.contains("10 channels loaded"));
    }

    @Test
    public void providersAddSwitchAllTogetherAndRemove() throws Exception {
        m3uProvider(app, "p1", M3U);
        ActivityController<PlayerActivity> player = start(PlayerActivity.class, null);
        ChannelRepository repo = player.get().channelStore;
        // Waits for p1's 10 channels before adding a second provider.
        waitFor(() -> repo.allChannels.size() == 10);

        // Action 8 makes a new provider id, p2, active and opens the setup screen for it.
        new PlayerActionTask(player.get(), 8).run(); // menu: Add another provider
        idle(100);
        assertEquals("p2", ProviderStore.getActiveProvider(app));
        SetupActivity s = start(SetupActivity.class, started(SetupActivity.class)).get();
        s.serverInput.setText(StandIn.BASE);
        s.userInput.setText("family");
        s.passwordInput.setText("family");
        s.saveButton.performClick();
        waitFor(s::isFinishing);
        // p2's channels replace the list; their URLs start with "p2:".
        waitFor(() -> repo.allChannels.size() == 10 && ((ChannelInfo) repo.allChannels.get(0)).url.startsWith("p2:"));

        // Acts as a click on the provider row for p1, which makes it active and reloads its
        // channels.
        new UiRunnable(player.get(), false, new TagEntry("p1", "127.0.0.1"), 0).run(); // provider row p1
        assertEquals("p1", ProviderStore.getActiveProvider(app));
        waitFor(() -> repo.allChannels.size() == 10 && !((ChannelInfo) repo.allChannels.get(0)).url.startsWith("p2:"));

        // Action 22 turns on the combined list: 10 + 10 = 20 channels, with indexes running on, so
        // the 11th channel has index 11.
        new PlayerActionTask(player.get(), 22).run(); // All together (one list)
        assertTrue(ProviderStore.isAllProvidersMode(app));
        waitFor(() -> repo.allChannels.size() == 20);
        assertEquals(11, ((ChannelInfo) repo.allChannels.get(10)).index);

        // A second action 22 turns the combined mode off again, leaving p1 active.
        new PlayerActionTask(player.get(), 22).run(); // back to the first provider
        // Confirming dialog 3 removes the active provider p1; only p2 is left, channels.bin is
        // gone, and p2's channels load.
        new DialogClickListener(player.get(), 3).onClick(null, DialogInterface.BUTTON_POSITIVE); // Remove 127.0.0.1?
        ArrayList<TagEntry> left = ProviderStore.loadProviders(app);
        assertEquals(1, left.size());
        assertEquals("p2", left.get(0).name);
        assertFalse(new File(app.getFilesDir(), "channels.bin").exists());
        waitFor(() -> repo.allChannels.size() == 10 && ((ChannelInfo) repo.allChannels.get(0)).url.startsWith("p2:"));
    }
}
