/*
 * Tests three rule sets of the phone server in isolation, without any activity. First, PIN pairing
 * and the lockout, driven through AccountManager's static pin fields. Second, whether boot or
 * update broadcasts start IpadService, depending on the "ipad_on" switch. Third, the idle-session
 * sweep that BackgroundWorker runs over sessionList. The last test builds a small MPEG transport
 * stream by hand with packet() and feeds it to TsSegmenter, then checks the segment list it
 * records in the session's pending list and the files it writes.
 */
package com.kj.glassiptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import app.tasks.DispatchTask;
import app.ui.AccountManager;
import app.ui.BackgroundWorker;
import app.ui.DownloadTask;
import app.ui.ResultInfo;
import app.ui.TsSegmenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules job 30 rests on: PIN pairing, the idle-session sweep, and the segmenter's cuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = RealSleepClock.class)
public class IpadRulesTest {

    /**
     * pair() writes a raw HTTP response. The status is the second space-separated word of its
     * status line, for example "HTTP/1.1 403 Forbidden" gives 403.
     */
    private static int pair(AccountManager server, String given) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.pair(out, given);
        return Integer.parseInt(out.toString("UTF-8").split(" ")[1]);
    }

    @Test
    public void pinPairsOnlyWhileValidAndLocksAfterFiveWrongTries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager server = new AccountManager(app);
        // The PIN, its expiry and the failure count are static, so each test sets all three before
        // relying on them.
        AccountManager.pin = "123456";
        AccountManager.pinExpiresAt = System.currentTimeMillis() + 60000;
        AccountManager.pinFailures = 0;
        assertEquals(403, pair(server, "654321"));
        assertEquals(1, AccountManager.pinFailures);
        // The given PIN is accepted with spaces around it.
        assertEquals(200, pair(server, " 123456 "));
        String token = app.getSharedPreferences("app", 0).getStringSet("ipad_tokens", null).iterator().next();
        assertTrue(server.isPaired(token));
        // A fresh AccountManager also accepts the token, because the token is read back from the
        // "ipad_tokens" preference.
        assertTrue(new AccountManager(app).isPaired(token));
        assertFalse(server.isPaired(""));

        // One millisecond past expiry, even the right PIN is refused.
        AccountManager.pinExpiresAt = System.currentTimeMillis() - 1;
        assertEquals(403, pair(server, "123456"));
        AccountManager.pinExpiresAt = System.currentTimeMillis() + 60000;
        // Four earlier failures plus this wrong try make five. After that the correct PIN on the
        // next line is refused as well.
        AccountManager.pinFailures = 4;
        assertEquals(403, pair(server, "000000"));
        assertEquals(403, pair(server, "123456"));

        // setTokens(null) drops every paired device, so the saved token stops working.
        server.setTokens(null);
        assertFalse(server.isPaired(token));
    }

    @Test
    public void bootAndUpdateRestartTheServerOnlyWhenSwitchedOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app", 0).edit().putBoolean("ipad_on", false).commit();
        // With the switch off, a boot broadcast starts no service.
        new RecordReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        // A start that arrives while the switch is off ends the service at once.
        IpadService stray = Robolectric.buildService(IpadService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(stray).isStoppedBySelf());
        assertNull(stray.server);

        app.getSharedPreferences("app", 0).edit().putBoolean("ipad_on", true).commit();
        // With the switch on, a package-replaced broadcast restarts IpadService.
        new RecordReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(IpadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sweepClosesSessionsIdlePastTheirLimit() throws Exception {
        AccountManager server = new AccountManager(RuntimeEnvironment.getApplication());
        long now = SystemClock.uptimeMillis();
        // Each pair is {retryCount, ms idle}. Sessions with retryCount 0, 1 and 2 have idle limits
        // of 30 s, 150 s and 1 h. Each limit gets one session 500 ms past it and one 1 s short of
        // it, so only the first session of each pair should be closed.
        long[][] cases = {{0, 30_500}, {0, 29_000}, {1, 150_500}, {1, 149_000}, {2, 3_600_500}, {2, 3_599_000}};
        ArrayList<DownloadTask> all = new ArrayList<>();
        for (long[] c : cases) {
            DownloadTask s = new DownloadTask();
            s.retryCount = (int) c[0];
            s.lastActiveAt = now - c[1];
            // Each session gets its own temporary folder, so the test can check that closing a
            // session deletes it.
            s.file = Files.createTempDirectory("ipad").toFile();
            all.add(s);
            server.sessionList.add(s);
        }
        server.running = true;
        // The sweep keeps working while server.running is true and stops once it turns false.
        Thread sweep = new Thread(new BackgroundWorker(server, 1));
        sweep.setDaemon(true);
        sweep.start();
        // Polls for up to 150 × 50 ms = 7.5 s until only three sessions are left.
        for (int i = 0; i < 150 && server.sessions().size() > 3; i++) Thread.sleep(50);
        server.running = false;
        boolean[] closed = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) closed[i] = all.get(i).cancelled;
        assertArrayEquals(new boolean[] {true, false, true, false, true, false}, closed);
        assertEquals(3, server.sessions().size());
        // The folder is deleted after the session is cancelled, so this allows up to 80 × 50 ms =
        // 4 s.
        for (int i = 0; i < 80 && all.get(0).file.exists(); i++) Thread.sleep(50);
        assertFalse("an idle session's folder goes", all.get(0).file.exists());
        // The sweep hands work to the server's executor, which has to be shut down separately.
        server.executor.shutdownNow();
    }

    /** A 188-byte packet: pid, payload start, random-access flag and, on a PES start, a PTS. */
    private static byte[] packet(int pid, boolean start, boolean key, long pts, byte[] section) {
        // Unused bytes are filled with 0xFF, the transport stream's stuffing value.
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        // In the transport stream header, bit 0x40 of byte 1 marks a payload start. The 13-bit PID
        // is split across the low bits of byte 1 and all of byte 2.
        p[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        if (section != null) {
            // Table packets carry payload only. The zero pointer byte at offset 4 makes the
            // section start at offset 5.
            p[3] = 0x10;
            p[4] = 0;
            System.arraycopy(section, 0, p, 5, section.length);
            return p;
        }
        // Control 0x30 means an adaptation field followed by payload. The field is one byte long
        // and holds only the flags byte at offset 5, where 0x40 is the random-access (keyframe)
        // flag.
        p[3] = 0x30;
        p[4] = 1;
        p[5] = (byte) (key ? 0x40 : 0);
        int o = 6;
        if (start) {
            // On a payload start, a video PES header carrying only a PTS is written at offset 6.
            // The 33-bit PTS is spread over five bytes with marker bits, as the standard lays out.
            byte[] pes = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1),
                0, 0, 0, 1, 9};
            System.arraycopy(pes, 0, p, o, pes.length);
        }
        return p;
    }

    @Test
    public void segmenterCutsAtKeyframesAfterThreeSecondsAndMarksJumps() throws Exception {
        DownloadTask session = new DownloadTask();
        session.file = Files.createTempDirectory("ipad").toFile();
        TsSegmenter segmenter = new TsSegmenter(new DispatchTask(null, session, 0));
        // The section bytes are copied as given. The table packets use PIDs 0 and 0x100, and the
        // video uses 0x101.
        byte[] pat = packet(0, true, false, 0, new byte[] {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xE1, 0x00});
        byte[] pmt = packet(0x100, true, false, 0, new byte[] {0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
            (byte) 0xE1, 0x01, (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00});
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        ts.write(pat);
        ts.write(pmt);
        // 25 frames a second with a keyframe every 2 s (10 s), then the clock jumps by 100 s (4 s more).
        for (int f = 0; f < 350; f++) {
            // 3600 ticks of the 90 kHz clock is 0.04 s, or 25 frames a second. Every 50th frame is
            // a keyframe, one every 2 s. From frame 250 on, the PTS is shifted by 9,000,000 ticks,
            // which is 100 s.
            long pts = f * 3600L + (f >= 250 ? 9_000_000L : 0);
            ts.write(packet(0x101, true, f % 50 == 0, pts, null));
            ts.write(packet(0x101, false, false, 0, null));
        }
        // The stream ends up as two table packets plus 350 × 2 frame packets.
        byte[] data = ts.toByteArray();
        // Fed in odd-sized pieces, as a socket delivers it.
        for (int o = 0; o < data.length; o += 1000) segmenter.feed(Arrays.copyOfRange(data, o, Math.min(data.length, o + 1000)), Math.min(1000, data.length - o));

        ArrayList<ResultInfo> segments = new ArrayList<>((ArrayList<ResultInfo>) session.pending);
        // A keyframe only ends a segment once at least 3 s have passed. The one at 2 s is skipped
        // and the one at 4 s cuts, so frames 0–99 and 100–199 each make a 4.0 s segment.
        assertEquals(3, segments.size());
        assertEquals(4.0, segments.get(0).score, 0.001);
        assertEquals(4.0, segments.get(1).score, 0.001);
        assertFalse(segments.get(1).enabled);
        // At the jump the open segment ends with the time it had reached, and the next is a discontinuity.
        assertEquals(1.96, segments.get(2).score, 0.001);
        assertFalse(segments.get(2).enabled);
        assertEquals(2, segments.get(2).count);
        byte[] first = Files.readAllBytes(new File(session.file, "0.ts").toPath());
        // PAT, PMT, then 100 frames × 2 packets gives 202 packets.
        assertEquals(202 * 188, first.length);
        assertArrayEquals(pat, Arrays.copyOfRange(first, 0, 188));
        assertArrayEquals(pmt, Arrays.copyOfRange(first, 188, 376));
        // The first frame packet after the two tables has the random-access flag set, so the file
        // opens on a keyframe.
        assertEquals(0x40, first[376 + 5] & 0x40);
        // The segment opened at the jump covers frames 250–349, 4 s in all, so this one more
        // keyframe closes it. That fourth segment's enabled flag is the one that is set.
        segmenter.feed(packet(0x101, true, true, 9_000_000L + 350 * 3600L, null), 188);
        assertTrue(((ResultInfo) session.pending.get(3)).enabled);
    }
}
