/*
 * Robolectric tests of the recording rules: conflict and overlap lookups, the limits RecordDialog
 * puts on a recording's times, how rescheduleRecordings repairs saved entries at restart, and how
 * the RecordService worker splits a file, reconnects, fails, and queues the next job. The last
 * test checks which replay address style probeStyle reports. Each test saves entries with
 * RecordingJobsTest's entry and save helpers, then calls RecordingManager or starts RecordService
 * with a rec_id extra and polls the static RecordService.active. setUp clears the static cache and
 * the active entry so saved data is read fresh, and tearDown stops any worker a test started.
 */
package com.kj.glassiptv;

import static com.kj.glassiptv.RecordingJobsTest.entry;
import static com.kj.glassiptv.RecordingJobsTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.ui.ChannelInfo;
import app.ui.RecordDialog;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** The rules the recording jobs rest on: conflicts and the dialog's limits, state repair, the worker's split, the replay probe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = RealSleepClock.class)
public class RecordingRulesTest {
    /**
     * Both are milliseconds, the unit of System.currentTimeMillis and of every start and end time
     * below.
     */
    static final long MIN = 60_000L, HOUR = 3_600_000L;
    Application app;
    /**
     * Set only by the tests that build the service, so tearDown can stop its worker thread;
     * otherwise it stays null.
     */
    ServiceController<RecordService> service;

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives StatFs a volume of 1<<22 blocks, with 1<<20 free and 1<<20 available, for paths
        // under the root, so any free-space check made while recording sees room instead of empty
        // stats.
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 20, 1 << 20);
        // Dropping the cache makes RecordingManager read the entries this test saves, not a list
        // left in memory by an earlier test.
        RecordingManager.recordingCache = null;
        RecordService.active = null;
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // stopRequested asks the worker loop to end, and the interrupt wakes it if it is
            // blocked. The join is bounded to 5000 ms so a stuck worker cannot hang the suite.
            service.get().stopRequested = true;
            if (service.get().worker != null) { service.get().worker.interrupt(); service.get().worker.join(5000); }
        }
        RecordingJobsTest.idle(200);
        // Cleared after the worker has stopped, so a late write by the worker cannot leave an
        // entry behind for the next test.
        RecordService.active = null;
    }

    @Test
    public void conflictsOverlapAndTheDialogLimits() {
        long now = System.currentTimeMillis();
        RecordingInfo set = entry(1, now + 2 * HOUR, now + 3 * HOUR);
        RecordingInfo finished = entry(2, now + 4 * HOUR, now + 5 * HOUR);
        finished.state = "done";
        save(set, finished);
        // Entry 1 runs from 120 to 180 minutes ahead, so the asked span of 150 to 240 minutes
        // overlaps it by 30 minutes and the description names it.
        String why = RecordingManager.describeConflict(app, now + 150 * MIN, now + 4 * HOUR);
        assertTrue(why, why.startsWith("\"Show 1\" on Harbour News is set to record"));
        // This span starts exactly where entry 1 ends, and a shared boundary is not a conflict.
        assertNull(RecordingManager.describeConflict(app, now + 3 * HOUR, now + 4 * HOUR));
        assertNull("a finished entry never conflicts", RecordingManager.describeConflict(app, now + 4 * HOUR, now + 5 * HOUR));
        // Same channel: returned when it covers at least half the asked span.
        assertNotNull(RecordingManager.findOverlapping(app, "p1:101", now + 150 * MIN, now + 210 * MIN));
        // Entry 1 covers 120 to 180 min. The earlier ask of 150 to 210 min (60 min) is covered for
        // 30 min, exactly half, and is returned. This ask of 170 to 250 min (80 min) is covered
        // for only 10 min, so it is not returned.
        assertNull(RecordingManager.findOverlapping(app, "p1:101", now + 170 * MIN, now + 250 * MIN));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(android.R.style.Theme_Material);
        ChannelInfo ch = new ChannelInfo("p1:101", 1, "Harbour News", "", "News", "", "", 0, "101");
        // Rounds now down to a 5-minute boundary (12:07:30 becomes 12:05:00), so the dialog's
        // earliest allowed start can be compared exactly.
        long slot = now - now % (5 * MIN);
        RecordDialog d = new RecordDialog(a, Collections.singletonList(ch), ch, null, slot + HOUR, slot + 2 * HOUR, null);
        // Field 3 stepped down once takes 5 minutes off the end: 60 minutes become 55.
        d.adjust(3, -1, 0);
        assertEquals(55 * MIN, d.endTime - d.startTime);
        // Twenty more 5-minute steps would go below zero, so the length stops at the 5-minute
        // floor.
        for (int i = 0; i < 20; i++) d.adjust(3, -1, 0);
        assertEquals("at least 5 minutes", 5 * MIN, d.endTime - d.startTime);
        // Stepping up with a third argument of 30 grows the length until it is held at 6 hours.
        for (int i = 0; i < 20; i++) d.adjust(3, 1, 30);
        assertEquals("at most 6 hours", 6 * HOUR, d.endTime - d.startTime);
        // Forty steps would move the start well into the past, so it is held at the current slot.
        for (int i = 0; i < 40; i++) d.adjust(2, -1, 30);
        assertEquals("no start before the current slot", slot, d.startTime);
        // Field 1 moves the start forward; twenty steps would pass the ceiling that
        // RecordDialog.shiftTime gives for 14 days from the slot.
        for (int i = 0; i < 20; i++) d.adjust(1, 1, 0);
        assertTrue("at most 14 days ahead", d.startTime <= RecordDialog.shiftTime(14, slot));
    }

    @Test
    public void restartRepairsStaleAndOverdueEntries() {
        long now = System.currentTimeMillis();
        // Marked recording, with its end still one hour ahead, as if the app was stopped
        // mid-recording.
        RecordingInfo stillOn = entry(1, now - HOUR, now + HOUR);
        stillOn.state = "recording";
        // Marked recording, but its end passed two hours ago, so the repair marks it done.
        RecordingInfo over = entry(2, now - 3 * HOUR, now - 2 * HOUR);
        over.state = "recording";
        // Never started and already over, so the repair marks it failed and gives the device-off
        // note.
        RecordingInfo missed = entry(3, now - 3 * HOUR, now - 2 * HOUR);
        save(stillOn, over, missed);
        RecordingManager.rescheduleRecordings(app);
        assertEquals("done", RecordingManager.findRecording(app, 2).state);
        assertEquals("failed", RecordingManager.findRecording(app, 3).state);
        assertEquals("the device was off at that time", RecordingManager.findRecording(app, 3).note);
        // The interrupted one whose end is ahead is scheduled again and, being due, started at once.
        assertEquals("scheduled", RecordingManager.findRecording(app, 1).state);
        // The repair starts RecordService for the due entry, and the intent carries its id as the
        // long extra rec_id.
        Intent start = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(1, start.getLongExtra("rec_id", 0));
    }

    @Test
    public void theWorkerContinuesInANewPartAtTheSizeLimit() throws Exception {
        long now = System.currentTimeMillis();
        RecordingInfo big = entry(5, now, now + HOUR);
        // 1000 bytes under the 4089446400 limit the test expects, so the first few packets written
        // push entry 5 past it at once.
        big.bytesWritten = 4089446400L - 1000;
        save(big);
        service = Robolectric.buildService(RecordService.class, new Intent(app, RecordService.class).putExtra("rec_id", 5L))
                .create().startCommand(0, 1);
        // Waits until the active entry is a different id that has written bytes, meaning part 2
        // has taken over from entry 5.
        RecordingJobsTest.idleUntil(() -> RecordService.active != null && RecordService.active.recordId != 5 && RecordService.active.bytesWritten > 0);
        RecordingInfo first = RecordingManager.findRecording(app, 5);
        assertEquals("done", first.state);
        assertEquals("part 1 (continues in part 2)", first.note);
        // The continuation is the new active entry; its title and file name carry the part number.
        RecordingInfo part = RecordService.active;
        assertEquals("Show 5 (part 2)", part.recordingTitle);
        assertTrue(part.filePath.endsWith(" - part 2.ts"));
    }

    @Test
    public void theWorkerReconnectsWhenTheStreamDropsAndKeepsWriting() throws Exception {
        java.util.concurrent.atomic.AtomicInteger opened = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which the entry's URL reads back
        // below.
        com.sun.net.httpserver.HttpServer cutting = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        cutting.createContext("/", ex -> { // each connection ends after 500 packets
            opened.incrementAndGet();
            // A fixed length of 188 * 500 = 94000 bytes, 500 transport-stream packets. The body is
            // closed after it, so every connection ends cleanly and the worker must reconnect.
            ex.sendResponseHeaders(200, 188 * 500);
            try (java.io.OutputStream out = ex.getResponseBody()) { out.write(new byte[188 * 500]); }
        });
        cutting.start();
        try {
            long now = System.currentTimeMillis();
            RecordingInfo r = entry(6, now, now + HOUR);
            r.url = "http://" + cutting.getAddress().getAddress().getHostAddress() + ":" + cutting.getAddress().getPort() + "/live/family/family/101.ts";
            save(r);
            service = Robolectric.buildService(RecordService.class, new Intent(app, RecordService.class).putExtra("rec_id", 6L))
                    .create().startCommand(0, 1);
            // Three connections and at least 3 * 94000 = 282000 bytes written show the worker
            // reopened the stream at least twice and kept recording entry 6.
            RecordingJobsTest.idleUntil(() -> opened.get() >= 3 && RecordService.active != null && RecordService.active.bytesWritten >= 3 * 188 * 500);
            assertEquals(6, RecordService.active.recordId);
            assertEquals("recording", RecordingManager.findRecording(app, 6).state);
        } finally {
            // Stopped in finally, so the worker and the server are shut down even if an assertion
            // above fails.
            service.get().stopRequested = true;
            service.get().worker.join(5000);
            cutting.stop(0);
        }
        RecordingInfo done = RecordingManager.findRecording(app, 6);
        // A file length equal to bytesWritten means every connection appended to the same file
        // rather than starting a new one.
        assertEquals("one file for all connections", new File(done.filePath).length(), done.bytesWritten);
        assertTrue(done.bytesWritten >= 3 * 188 * 500);
    }

    @Test
    public void aWriteFailureEndsTheRecordingWithItsNote() throws Exception {
        // Registers room for /dev as well, so the space check on the recording's path passes and
        // the failure comes from the write itself.
        ShadowStatFs.registerStats("/dev", 1 << 22, 1 << 20, 1 << 20);
        long now = System.currentTimeMillis();
        RecordingInfo r = entry(7, now, now + HOUR);
        r.filePath = "/dev/full"; // every write fails, as on a removed drive
        save(r);
        service = Robolectric.buildService(RecordService.class, new Intent(app, RecordService.class).putExtra("rec_id", 7L))
                .create().startCommand(0, 1);
        // Polls until the entry leaves the recording state, whichever state the failure sets.
        RecordingJobsTest.idleUntil(() -> !"recording".equals(RecordingManager.findRecording(app, 7).state));
        assertEquals("could not write the file (USB drive removed?)", RecordingManager.findRecording(app, 7).note);
    }

    @Test
    public void ofTwoQueuedRecordingsTheEarlierFollowsTheRunningOne() {
        long now = System.currentTimeMillis();
        RecordingInfo running = entry(1, now - HOUR, now + HOUR);
        running.state = "recording";
        RecordingInfo earlier = entry(2, now + 2 * HOUR, now + 3 * HOUR);
        RecordingInfo later = entry(3, now + 4 * HOUR, now + 5 * HOUR);
        save(running, earlier, later);
        // With entry 1 active, the two start commands below are queued instead of starting the
        // worker.
        RecordService.active = running;
        RecordService s = Robolectric.buildService(RecordService.class).create().get();
        s.onStartCommand(new Intent().putExtra("rec_id", 2L), 0, 1);
        s.onStartCommand(new Intent().putExtra("rec_id", 3L), 0, 2);
        // Id 3 arrives last but starts at 4 hours, later than id 2 at 2 hours, so the earlier
        // start is the one kept as next.
        assertEquals(2, s.nextScheduled);
        assertEquals(earlier.startTime, s.nextScheduledTime);
    }

    @Test
    public void theReplayProbeTellsTsFromPlaylistFromNothing() {
        long start = System.currentTimeMillis() - 2 * HOUR;
        // Replay addresses carry the start as year-month-day:hour-minute in UTC; this one is two
        // hours in the past.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String at = f.format(new Date(start));
        String ua = "GlassIPTV/1.0 (Linux; Android 7.1.2)";
        String ts = StandIn.BASE + "/timeshift/demo/demo/32/" + at + "/101.ts";
        String m3u = StandIn.BASE + "/streaming/timeshift.php?username=demo&password=demo&stream=101&start=" + at + "&duration=32";
        // Same ts form as above, but with a start long past.
        String old = StandIn.BASE + "/timeshift/demo/demo/32/2001-01-01:00-00/101.ts";
        assertEquals(1, RecordingManager.probeStyle(app, "p1", 1, ua, ts, new HashSet<>()));
        assertEquals(2, RecordingManager.probeStyle(app, "p1", 2, ua, m3u, new HashSet<>()));
        assertEquals(0, RecordingManager.probeStyle(app, "p1", 1, ua, old, new HashSet<>()));
    }
}
