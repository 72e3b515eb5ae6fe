/*
 * Tests the recording jobs: scheduling from the player menu, alarms and boot re-arming, the
 * RecordService worker, the recordings screen, following a recording while watching, and replay
 * seeking. The RealSleepClock shadow keeps SystemClock.sleep in real time. setUp clears the static
 * caches and registers disk stats; tearDown stops every service worker and destroys every activity
 * that the helpers added to services and screens. Entries are made directly with entry and save or
 * through the menu, then checked through RecordingManager's stored list, Robolectric's shadow
 * alarm manager and the queues of started services and activities. The idle helper pairs each 50
 * ms of looper time with 50 ms of real sleep so background threads keep pace.
 */
package com.kj.glassiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;

import app.ui.ChannelCallback;
import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;
import app.ui.TitleKey;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 20-25: schedule, alarm and boot, the recording service, the recordings screen, watching while recording, replay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = RealSleepClock.class)
public class RecordingJobsTest {
    /**
     * One minute in milliseconds; scheduled alarms are expected one MIN before the recording
     * starts.
     */
    static final long MIN = 60_000L;
    Application app;
    /**
     * Filled by startService and the activity launches so tearDown can stop everything a test
     * created.
     */
    final ArrayList<ServiceController<RecordService>> services = new ArrayList<>();
    final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers "/" with 1<<22 blocks, of which 1<<20 are free and available, so StatFs
        // queries there report free space.
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 20, 1 << 20);
        // These statics live across tests in the same JVM, so each test resets them.
        RecordingManager.recordingCache = null;
        ChannelRepository.instance = null; // one per process, as the prefs it was loaded with
        RecordService.active = null;
        RecordService.observers.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<RecordService> s : services) {
            // The worker is asked to stop, interrupted and joined for up to 5 s so it does not
            // keep writing into the next test.
            s.get().stopRequested = true;
            if (s.get().worker != null) { s.get().worker.interrupt(); s.get().worker.join(5000); }
        }
        // Runs every activity through pause, stop and destroy so its handlers and players are
        // released.
        for (ActivityController<?> a : screens) a.pause().stop().destroy();
        idle(300);
        RecordService.active = null;
    }

    @Test
    public void job20_recordNowAndAtSetTimesFromTheMenuThenCancel() throws Exception {
        PlayerActivity tv = launch("demo");
        // ☰ → ⏱ Record at a set time… → Day ▶ (tomorrow) → ● Record
        tv.showSettingsMenu();
        click(tv, "\u23f1  Record at a set time");
        Dialog d = ShadowDialog.getLatestDialog();
        // DPAD_RIGHT on the Day row moves the day forward by one.
        viewStarting(d.getWindow().getDecorView(), "Day").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        viewStarting(d.getWindow().getDecorView(), "\u25cf   Record").performClick();
        idle(100);
        RecordingInfo later = RecordingManager.loadRecordings(app).get(0);
        assertEquals("scheduled", later.state);
        // More than 20 hours ahead confirms that the day really moved to tomorrow.
        assertTrue(later.startTime > System.currentTimeMillis() + 20 * 3600_000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm fires one minute before the start, for example 20:00 for a 20:01 start.
        assertEquals(later.startTime - MIN, alarms.getNextScheduledAlarm().triggerAtTime);

        // ☰ → ● Record now › → 30 minutes starts the service at once
        tv.showSettingsMenu();
        click(tv, "\u25cf  Record now");
        click(tv, "\u25cf  30 minutes");
        // The second stored entry is the immediate one; its span is exactly 30 minutes.
        RecordingInfo now = RecordingManager.loadRecordings(app).get(1);
        assertEquals(30 * MIN, now.endTime - now.startTime);
        assertEquals(tv.currentChannel.url, now.channelKey);
        Intent start = nextService();
        // The service learns which entry to record only from the "rec_id" extra.
        assertEquals(now.recordId, start.getLongExtra("rec_id", 0));

        // Cancelling the scheduled one disarms its alarm and removes it.
        RecordingManager.stopRecording(tv, later.recordId);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(1, RecordingManager.loadRecordings(app).size());
    }

    @Test
    public void job21_theAlarmStartsTheRecordingAndBootRearmsTheSchedule() throws Exception {
        long now = System.currentTimeMillis();
        RecordingInfo future = entry(1, now + 2 * 3600_000L, now + 3 * 3600_000L);
        RecordingInfo missed = entry(2, now - 3 * 3600_000L, now - 2 * 3600_000L);
        save(future, missed);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // A boot broadcast marks the entry that was missed as failed and re-arms the alarm for the
        // one still ahead.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(100);
        assertEquals("failed", RecordingManager.findRecording(app, 2).state);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(future.startTime - MIN, alarm.triggerAtTime);

        // Firing the alarm's PendingIntent starts the service with that entry's id.
        alarm.operation.send();
        idle(100);
        assertEquals(1, nextService().getLongExtra("rec_id", 0));
    }

    @Test
    public void job22_theServiceWritesTheStreamAndNotifiesScreens() throws Exception {
        long now = System.currentTimeMillis();
        RecordingInfo r = entry(7, now, now + 30 * MIN);
        save(r);
        ArrayList<RecordingInfo> seen = new ArrayList<>();
        ChannelCallback screen = seen::add;
        // A method reference on seen records every entry the service sends to observers, including
        // null.
        RecordService.observers.add(screen);

        ServiceController<RecordService> svc = startService(new Intent(app, RecordService.class).putExtra("rec_id", 7L));
        // Waits for real data: more than 200 000 bytes written by the worker thread.
        idleUntil(() -> RecordService.active != null && RecordService.active.bytesWritten > 200_000);
        RecordingInfo running = RecordingManager.findRecording(app, 7);
        assertEquals("recording", running.state);
        // The file name starts with the channel label and the entry title.
        assertTrue(new File(running.filePath).getName().startsWith("Harbour News - Show 7 - "));
        assertFalse(seen.isEmpty());

        // A stop action with startId 2 ends the recording early; the worker then clears
        // RecordService.active.
        svc.withIntent(new Intent(app, RecordService.class).setAction("com.kj.glassiptv.RECORD_STOP")).startCommand(0, 2);
        idleUntil(() -> RecordService.active == null);
        RecordingInfo done = RecordingManager.findRecording(app, 7);
        assertEquals("done", done.state);
        assertEquals("stopped early", done.note);
        // bytesWritten must match the final file length exactly.
        assertEquals(new File(done.filePath).length(), done.bytesWritten);
        // The last notification sent is null, which signals that recording ended.
        assertNull(seen.get(seen.size() - 1));
    }

    @Test
    public void job23_recordingsScreenListsAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        RecordingInfo done = entry(3, now - 2 * 3600_000L, now - 3600_000L);
        File f = new File(app.getFilesDir(), "done.ts");
        // 100 MPEG-TS packets of 188 bytes each, so the file holds real bytes to delete.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[188 * 100]); }
        done.state = "done";
        done.filePath = f.getPath();
        done.bytesWritten = f.length();
        RecordingInfo later = entry(4, now + 3600_000L, now + 2 * 3600_000L);
        save(done, later);
        ActivityController<RecordingsActivity> c = Robolectric.buildActivity(RecordingsActivity.class).setup();
        screens.add(c);
        RecordingsActivity screen = c.get();
        idle(300);
        // Lists both entries, the finished one and the scheduled one.
        assertEquals(2, screen.items.size());

        RecordingsActivity.showOptions(screen, RecordingManager.findRecording(app, 3));
        pick("\u2717   Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting requires confirmation; it removes both the file and the stored entry.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(f.exists());
        assertNull(RecordingManager.findRecording(app, 3));
        assertEquals(1, screen.items.size());
    }

    @Test
    public void job24_onOneConnectionThePlayerFollowsTheRecordedFile() throws Exception {
        PlayerActivity tv = launch("demo");
        tv.showSettingsMenu();
        click(tv, "\u25cf  Record now");
        click(tv, "\u25cf  30 minutes");
        // The started intent is replayed into a ServiceController, because Robolectric does not
        // create the service itself.
        startService(nextService());
        // On a one-connection login the player switches to the file being written instead of
        // opening a second stream.
        idleUntil(() -> tv.recordingActive && tv.player != null && tv.player.getPlaybackState() == Player.STATE_READY);
        assertNotNull(RecordService.active);
        assertEquals(tv.currentChannel.url, RecordService.active.channelKey);
    }

    @Test
    public void job25_replayOfAPastProgrammeSeeksByMinutes() throws Exception {
        PlayerActivity tv = launch("demo");
        ChannelInfo ch = tv.currentChannel;
        long start = System.currentTimeMillis() - 90 * MIN;
        // Rounds the start down to a whole minute, so the seek steps below land on exact values.
        start -= start % MIN;
        tv.replayProgramme(ch, new TitleKey(start, start + 30 * MIN, "Earlier", ""));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ReplayActivity> c = Robolectric.buildActivity(ReplayActivity.class, open).setup();
        screens.add(c);
        ReplayActivity replay = c.get();
        idleUntil(() -> replay.player != null && replay.urlIndex >= 0 && replay.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(start, replay.baseTime);
        // RIGHT seeks one minute forward and UP ten minutes, so the two keys add up to start + 11
        // MIN.
        replay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1500);
        assertEquals(start + MIN, replay.baseTime);
        replay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idle(1500);
        assertEquals(start + 11 * MIN, replay.baseTime);
    }

    // --- helpers ---

    PlayerActivity launch(String login) throws Exception {
        app.getSharedPreferences("iptv", 0).edit().putString("type", "xtream").putString("server", StandIn.BASE)
                .putString("user", login).putString("pass", login).putString("format", "ts").commit();
        app.getSharedPreferences("app", 0).edit().putBoolean("intro", false).commit();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        screens.add(c);
        PlayerActivity tv = c.get();
        // Waits until the player exists, the activity reports started and a channel is chosen.
        idleUntil(() -> tv.player != null && tv.started && tv.currentChannel != null);
        return tv;
    }

    static RecordingInfo entry(long id, long start, long end) {
        RecordingInfo r = new RecordingInfo();
        r.recordId = id;
        // Every entry points at channel 101 of provider p1, recorded from the family login's URL.
        r.channelKey = "p1:101";
        r.channelLabel = "Harbour News";
        r.recordingTitle = "Show " + id;
        r.url = StandIn.BASE + "/live/family/family/101.ts";
        r.provider = "p1";
        r.startTime = start;
        r.endTime = end;
        return r;
    }

    static void save(RecordingInfo... rs) {
        ArrayList<RecordingInfo> list = new ArrayList<>();
        // Order is kept, so loadRecordings(...).get(i) matches the order of the arguments.
        for (RecordingInfo r : rs) list.add(r);
        RecordingManager.saveRecordings(RuntimeEnvironment.getApplication(), list);
    }

    Intent nextService() {
        // getNextStartedService removes the intent it returns; a second call sees the next
        // service.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", i);
        assertEquals(RecordService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    ServiceController<RecordService> startService(Intent i) {
        // Creates the service and delivers the intent with flags 0 and startId 1.
        ServiceController<RecordService> s = Robolectric.buildService(RecordService.class, i).create().startCommand(0, 1);
        services.add(s);
        return s;
    }

    /**
     * Depth-first search of the whole tree, including hidden views, returning the first TextView
     * whose text starts with the prefix, or null.
     */
    static View viewStarting(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewStarting(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    static void click(PlayerActivity tv, String prefix) {
        View row = viewStarting(tv.menuContainer, prefix);
        assertNotNull("no menu row " + prefix, row);
        row.performClick();
        // idle() runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no option " + label);
    }

    static void idle(long ms) throws Exception {
        // Each 50 ms slice first advances the looper, then sleeps for real; for example, 300 ms
        // gives six slices.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static void idleUntil(BooleanSupplier done) throws Exception {
        // Up to 300 rounds of 50 ms, about 15 s both of looper time and of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(50);
        assertTrue("timed out", done.getAsBoolean());
    }
}
