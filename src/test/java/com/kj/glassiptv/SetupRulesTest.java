/*
 * Robolectric tests that call the parsing and repository code directly, without going through the
 * screens. They cover PlaylistParser's splitting of pasted Xtream links, M3U parsing of plain and
 * gzipped uploads, the Xtream login, ChannelRepository.fetchChannels on failing sources,
 * EpgGuide.parse on partial XMLTV, and how SetupActivity handles web submissions. The helpers
 * write test files, format XMLTV times, and build and read back programme entries. setUp clears
 * the static repository and active provider so each test loads from its own prefs.
 */
package com.kj.glassiptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.EpgGuide;
import app.ui.PendingResult;
import app.ui.PlaylistParser;
import app.ui.ProviderStore;
import app.ui.SourceConfig;
import app.ui.SubmitResultConsumer;
import app.ui.TitleKey;

import common.PlaylistResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The parsing rules and error paths the setup and channel data jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SetupRulesTest {
    private Application app;

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ChannelRepository.instance = null;
        ProviderStore.activeProvider = null;
    }

    @Test
    public void pastedXtreamLinksAreSplitOthersAreNot() {
        // Surrounding spaces are trimmed, %26 decodes to &, the get.php path is dropped from the
        // server, and output=hls becomes "m3u8".
        assertArrayEquals(new String[] {"http://tv.example:8080", "anna", "p&ss", "m3u8"},
                PlaylistParser.parseXtreamUrl(" http://tv.example:8080/get.php?username=anna&password=p%26ss&type=m3u_plus&output=hls "));
        assertArrayEquals(new String[] {"http://tv.example", "bo", "x", "ts"},
                PlaylistParser.parseXtreamUrl("tv.example/player_api.php?USERNAME=bo&password=x"));
        // null for a bare server, for a link with no password, and for credentials on a path other
        // than get.php or player_api.php.
        assertNull(PlaylistParser.parseXtreamUrl("http://tv.example:8080"));
        assertNull(PlaylistParser.parseXtreamUrl("http://tv.example/get.php?username=anna"));
        assertNull(PlaylistParser.parseXtreamUrl("http://tv.example/list.m3u?username=a&password=b"));
    }

    static File write(File f, byte[] data, boolean gzip) throws Exception {
        // With gzip, the file holds the compressed bytes; try-with-resources closes the stream,
        // which also writes the gzip trailer.
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void uploadedM3uIsParsedPlainOrGzipped() throws Exception {
        // The playlist mixes the cases the parser must handle: a leading BOM, two guide URLs in
        // url-tvg, a name that contains a comma, an empty name, a group set by #EXTGRP, a stream
        // line with no #EXTINF, and a blank line.
        String m3u = "\uFEFF#EXTM3U url-tvg=\"http://g.example/a.xml, http://g.example/b.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"One.uk\" tvg-logo=\"http://l/1.png\" group-title=\"News\" catchup-days=\"2\",One, the first\n"
                + "http://s.example/live/u/p/501.ts\n"
                + "#EXTINF:-1 tvg-name=\"Two\",\n#EXTGRP:Films\nhttp://s.example/two.m3u8?token=1\n"
                + "\nhttp://s.example/path/three.ts#x\n";
        for (boolean gzip : new boolean[] {false, true}) {
            File f = write(new File(app.getFilesDir(), "up.m3u"), m3u.getBytes(StandardCharsets.UTF_8), gzip);
            PlaylistResult r = PlaylistParser.parsePlaylist("file://" + f.getAbsolutePath());
            // Only the first of the comma-separated guide URLs is kept.
            assertEquals("http://g.example/a.xml", r.epgUrl);
            // Groups keep their first-seen order, and the entry with no group falls into "Other".
            assertEquals(Arrays.asList("News", "Films", "Other"), Arrays.asList(r.groups.keySet().toArray()));
            ChannelInfo one = r.channels.get(0);
            assertEquals("One, the first", one.name);
            // The sort key is the tvg-id in lower case.
            assertEquals("one.uk", one.sortKey);
            assertEquals(2, one.number);
            // The expected logo is the stream number from the URL, not the tvg-logo address; a URL
            // with no such number gives "".
            assertEquals("501", one.logo);
            assertEquals("Two", r.channels.get(1).name);
            assertEquals("", r.channels.get(1).logo);
            // With no #EXTINF, the name is the last path segment with the #x fragment removed, and
            // index 3 shows positions counting from 1.
            assertEquals("three.ts", r.channels.get(2).name);
            assertEquals(3, r.channels.get(2).index);
        }
        try {
            PlaylistParser.parsePlaylist("file://" + new File(app.getFilesDir(), "gone.m3u").getAbsolutePath());
            fail("a missing upload is an error");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void xtreamLoginReadsTheAccountAndRefusesAWrongPassword() throws Exception {
        // The server is given without a scheme and with a trailing slash; the expected URLs show
        // it normalized to StandIn.BASE.
        PlaylistResult r = PlaylistParser.loginXtream("127.0.0.1:8480/", "family", "family", "m3u8");
        assertEquals(4, r.maxConnections);
        assertTrue((String) r.account, ((String) r.account).startsWith("family  ·  Active  ·  expires "));
        assertTrue(((String) r.account).endsWith("  ·  4 connections"));
        assertEquals(StandIn.BASE + "/xmltv.php?username=family&password=family", r.epgUrl);
        ChannelInfo first = r.channels.get(0);
        // Each channel's epg field holds its stream URL in the requested format, here m3u8.
        assertEquals(StandIn.BASE + "/live/family/family/101.m3u8", first.epg);
        assertEquals(3, first.number);
        assertEquals("101", first.logo);
        assertEquals("harbournews.stand", first.epgId);
        try {
            // A wrong password raises an IOException whose message is shown to the user.
            PlaylistParser.loginXtream(StandIn.BASE, "family", "nope", "ts");
            fail("wrong password");
        } catch (java.io.IOException e) {
            assertEquals("Login refused – check the username and password", e.getMessage());
        }
    }

    @Test
    public void aFailedUpdateKeepsTheOldListAndSaysWhy() throws Exception {
        // A file with only the #EXTM3U header, which holds no channels.
        File empty = write(new File(app.getFilesDir(), "empty.m3u"), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8), false);
        ProviderStore.getProviderPrefs(app, "p1").edit().putString("type", "m3u")
                .putString("m3u", StandIn.BASE + "/get.php?username=demo&password=demo").commit();
        ChannelRepository repo = ChannelRepository.getInstance(app);
        SetupJobsTest.Screen screen = new SetupJobsTest.Screen();
        repo.pendingList.add(screen);
        SourceConfig p1 = (SourceConfig) repo.providers.get(0);
        // The first fetch succeeds and fills the repository with 10 channels.
        assertTrue(repo.fetchChannels(p1));
        ProviderStore.getProviderPrefs(app, "p1").edit().putString("m3u", "file://" + empty.getAbsolutePath()).commit();
        assertFalse(repo.fetchChannels(p1));
        ProviderStore.getProviderPrefs(app, "p1").edit().putString("m3u", "http://127.0.0.1:8480/nothing-here.m3u").commit();
        // A 404 answer fails too; neither failure clears the 10 channels already loaded.
        assertFalse(repo.fetchChannels(p1));
        PlayerJobsTest.idle(100);
        assertEquals(10, repo.allChannels.size());
        assertTrue(screen.messages.contains("Channel list update failed: The playlist has no live channels"));
        // The last message comes from the 404 fetch, naming the host and status.
        assertTrue(screen.messages.toString(), screen.messages.get(screen.messages.size() - 1).startsWith("Channel list update failed: 127.0.0.1 answered HTTP 404"));
    }

    static String t(long ms) {
        // XMLTV time: 14 digits for the date and time, a space, and +0000 because the zone is UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    @Test
    public void guideKeepsItsWindowAppliesTheShiftAndSurvivesBrokenXml() throws Exception {
        long h = 3600_000L;
        // Rounded down to whole seconds, since XMLTV times carry none, so the parsed start equals
        // now exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The programmes use a.id while the channel element declares A.id. x9 can only be matched
        // by its display name, the "other" entries are not wanted, and the document ends
        // mid-programme without a stop or any closing tags.
        String xml = "<tv><channel id=\"A.id\"><display-name>A</display-name></channel>"
                + "<channel id=\"x9\"><display-name>B B C</display-name></channel>"
                + prog("a.id", now - 30 * h, now - 29 * h, "catch-up")
                + prog("a.id", now - 4 * h, now - 3 * h, "old")
                + prog("a.id", now - h, now + h, "now")
                + prog("a.id", now + 40 * h, now + 41 * h, "too far")
                + prog("x9", now - 30 * h, now - 29 * h, "dropped")
                + prog("x9", now, now + h, "by name")
                + prog("other", now, now + h, "unwanted")
                + "<programme start=\"" + t(now + 2 * h) + "\" channel=\"x9\"><title>cut";
        // name:bbc is the key the test expects for the channel displayed as "B B C".
        HashSet<String> wanted = new HashSet<>(Arrays.asList("a.id", "name:bbc"));
        HashSet<String> catchup = new HashSet<>(Arrays.asList("a.id"));
        EpgGuide g = EpgGuide.parse(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
                wanted, catchup, now - 2 * h, now - 2 * 24 * h, now + 30 * h, h);
        // a.id is a catch-up channel, so its entry from 30 hours ago is kept, while "too far", 40
        // hours ahead, is dropped.
        assertEquals("catch-up channels keep 2 days", Arrays.asList("catch-up", "old", "now"), titles(g.schedules.get("a.id")));
        assertEquals(now, g.schedules.get("a.id")[2].timestamp);
        assertEquals("matched by display name; a guide cut off mid-programme keeps what was read",
                Arrays.asList("by name", "cut"), titles(g.schedules.get("name:bbc")));
        // Only the two wanted channels get schedules; "other" is skipped.
        assertEquals(2, g.schedules.size());
    }

    static String prog(String ch, long start, long stop, String title) {
        // Builds a complete programme element with start, stop, title and desc.
        return "<programme start=\"" + t(start) + "\" stop=\"" + t(stop) + "\" channel=\"" + ch + "\"><title>" + title
                + "</title><desc>d</desc></programme>";
    }

    static java.util.List<String> titles(TitleKey[] list) {
        // Returns the raw titles in schedule order, for comparison with a list.
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (TitleKey k : list) out.add(k.rawTitle);
        return out;
    }

    @Test
    public void webSubmissionsReplaceOlderOnesKeepABlankPasswordAndReportIncompleteForms() {
        org.robolectric.android.controller.ActivityController<SetupActivity> screen = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity s = screen.get();
        try {
            s.passwordInput.setText("saved");
            HashMap<String, String> form = new HashMap<>();
            form.put("type", "xtream");
            form.put("server", " ");
            form.put("user", "anna");
            form.put("pass", "");
            PendingResult older = new PendingResult();
            // A request already waiting, as a submission from another page would leave it.
            s.pendingRequest = older;
            PendingResult r = new PendingResult();
            // The new submission answers the waiting request with the err reply before handling
            // its own form.
            new SubmitResultConsumer(s.setupServer, form).accept(r);
            assertArrayEquals(new String[] {"err", "Replaced by a newer submission."}, older.result);
            // The blank password in the form leaves the saved password in place.
            assertEquals("saved", s.passwordInput.getText().toString());
            assertEquals("err", r.result[0]);
            // The server is still blank, so nothing is saved and the reply says which fields are
            // needed.
            assertEquals("Nothing was saved: fill in the server URL, username and password – or paste your full playlist link.", r.result[1]);
            // The latch is counted down, releasing whatever waits for this reply.
            assertEquals(0, r.latch.getCount());
            assertTrue(s.saveButton.isEnabled());

            // Only a playlist address filled in: the form turns to the M3U tab by itself.
            s.serverInput.setText("");
            s.userInput.setText("");
            s.m3uInput.setText("http://127.0.0.1:1/list.m3u");
            // With only the playlist address filled in, saving switches both the pref and the
            // screen's providerType to m3u.
            s.saveAndConnect();
            assertEquals("m3u", s.prefs.getString("type", ""));
            assertEquals("m3u", s.providerType);
        } finally {
            // This test builds its own controller, so it destroys the activity itself in finally.
            screen.pause().stop().destroy();
        }
    }
}
