/*
 * Keeps the list of scheduled, running and finished recordings as a JSON array in a private
 * preferences file, mirrored by a static in-memory cache, and moves entries through their states:
 * arming alarms, starting or stopping the recording service, splitting into parts, removing, and
 * repairing states after a restart. Every edit is a read-modify-write: loadRecordings hands out a
 * copy of the list, the caller changes it, and saveRecordings replaces the cache and persists it.
 * The synchronized methods serialize those cycles. Alongside this it reads a binary VOD cache in
 * the length-prefixed string format produced by writeString, probes replay URLs for MPEG-TS or M3U
 * content, and supplies glass-level colours, size text and the on-screen keyboard.
 */
package app.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.compat.NotificationChannelHelper;

import com.kj.glassiptv.R;
import com.kj.glassiptv.RecordReceiver;
import com.kj.glassiptv.RecordService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Recording list persistence and scheduling, the VOD cache reader, the replay
 * probe, and helpers for the on-screen keyboard and the glass (transparency) level.
 */
public abstract class RecordingManager {
    /** The keyboard dialog most recently shown. */

    public static Dialog activeDialog;

    public static File getRecordingsDir(Context context) {
        // Prefers a mounted secondary volume (SD card), then the primary
        // external files dir, then internal storage.
        File base = null;
        // Entries of this array can be null for volumes that are not available, which is why every
        // index is null-checked before use.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                base = dirs[i];
                break;
            }
        }
        if (base == null) {
            // The primary external directory is taken without checking its mount state; internal
            // storage is used only when there is no primary entry at all.
            base = (dirs != null && dirs.length > 0 && dirs[0] != null) ? dirs[0] : context.getFilesDir();
        }
        // The Recordings folder is created on every call; if it already exists, mkdirs leaves it
        // untouched.
        File dir = new File(base, "Recordings");
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns true exactly when getRecordingsDir would choose a secondary volume, because both
     * apply the same mounted test starting at index 1.
     */
    public static boolean hasExternalStorage(Context context) {
        // Index 0 is primary storage; index >= 1 are secondary volumes.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                return true;
            }
        }
        return false;
    }

    /** Display names of the glass levels 0..3. */
    public static final String[] opacityLabels = {"Off (solid)", "Light", "Medium", "Clear"};
    /** Background alpha / text alpha per glass level (Off, Light, Medium, Clear). */
    public static final int[] backgroundAlphas = {242, 168, 128, 77};
    /**
     * Both alpha arrays are indexed by getGlassLevel, which clamps the level to 0..3, so the index
     * is always within the four entries.
     */
    public static final int[] textAlphas = {255, 140, 102, 64};

    /**
     * Null until the first loadRecordings call. After that it is replaced wholesale by
     * saveRecordings, and callers only ever receive copies of the list.
     */
    public static ArrayList<RecordingInfo> recordingCache;


    /**
     * Clamps the stored "glass" preference into 0..3, so a stored 7 reads as 3 (Clear) and -1
     * reads as 0 (Off).
     */
    public static int getGlassLevel(Context context) {
        return Math.max(0, Math.min(3, ProviderStore.getAppPrefs(context).getInt("glass", 2)));
    }

    /**
     * Overlay background: at glass levels 1..3 the surface colour with that level's alpha,
     * otherwise the opaque container colour. The level defaults to 2 (Medium).
     */

    public static int getBackgroundColor(Context context) {
        if (getGlassLevel(context) > 0) {
            int opaque = Skin.resolveColor(context, R.attr.colorSurfaceContainerHigh);
            // Keeps the RGB bits of the surface colour and puts the level's alpha in the top byte.
            // For example, at level 2 the surface 0xFF202124 becomes 0x80202124, since 128 is
            // 0x80.
            return (backgroundAlphas[getGlassLevel(context)] << 24) | (opaque & 0x00FFFFFF);
        }
        return Skin.resolveColor(context, R.attr.colorSurfaceContainer);
    }

    /**
     * Replaces the alpha byte of any colour with the level's text alpha; at level 3, 0xFFFFFFFF
     * becomes 0x40FFFFFF. At level 0 the colour is returned with its own alpha intact.
     */
    public static int applyTextAlpha(Context context, int color) {
        if (getGlassLevel(context) > 0) {
            return (textAlphas[getGlassLevel(context)] << 24) | (color & 0x00FFFFFF);
        }
        return color;
    }

    /**
     * Uses binary units. GB has one decimal with a dot fixed by Locale.US, while MB and KB are
     * truncated by the shifts. So 1610612736 gives "1.5 GB", 5000000 gives "4 MB", and anything
     * under 1024 bytes gives "0 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1073741824L) {
            return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);
        }
        if (bytes >= 1048576L) {
            return (bytes >> 20) + " MB";
        }
        return (bytes >> 10) + " KB";
    }

    /** The alarm that starts a recording; the request code derives from the recording id, so
     * each recording has its own alarm. */

    public static PendingIntent recordStartIntent(Context context, long recId) {
        // Folds the 64-bit id into an int request code by XORing its high and low halves;
        // 0x100000005 becomes 4. Rebuilding the intent with the same id yields the same
        // PendingIntent, which is what lets stopRecording cancel the alarm. FLAG_UPDATE_CURRENT
        // refreshes the extra on re-arming.
        return PendingIntent.getBroadcast(context, (int) (recId ^ (recId >>> 32)),
                new Intent(context, RecordReceiver.class)
                        .setAction("com.kj.glassiptv.RECORD_START").putExtra("rec_id", recId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Starts the recording service for one id, as a foreground service from API 26 on. Any
     * RuntimeException from the start is caught here, so scheduleRecording and
     * rescheduleRecordings continue past a refused start.
     */
    public static void startRecording(Context context, long recId) {
        Intent intent = new Intent(context, RecordService.class).putExtra("rec_id", recId);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannelHelper.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // The service could not be started: a still-pending recording is marked failed.
            RecordingInfo rec = findRecording(context, recId);
            // Only a still-scheduled entry is changed, so a state that the service has already
            // moved on is not overwritten by the failure note.
            if (rec != null && "scheduled".equals(rec.state)) {
                rec.state = "failed";
                rec.note = "Android didn't let it start \u2013 allow Behemoth \"Alarms & reminders\" in the TV's settings";
                updateRecording(context, rec);
            }
        }
    }

    /** Synchronised: an update without it between two concurrent updates would lose the state change of one of them. */

    public static synchronized void updateRecording(Context context, RecordingInfo rec) {
        // Replaces every entry whose id matches. When none matches, the list is saved back
        // unchanged, and the record is not added.
        java.util.ArrayList<RecordingInfo> recs = loadRecordings(context);
        for (int i = 0; i < recs.size(); i++) {
            if (recs.get(i).recordId == rec.recordId) recs.set(i, rec);
        }
        saveRecordings(context, recs);
    }

    /** Sets the alarm one minute before the start. On API 31+ without permission for exact
     * alarms an inexact alarm is used instead. */

    public static void scheduleRecording(Context context, RecordingInfo rec) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires one minute ahead of the start; a start of 20:00:00 arms the alarm for
        // 19:59:00.
        long at = rec.startTime - 60 * 1000L;
        if (at <= System.currentTimeMillis()) {
            // Less than a minute away or already elapsed: no alarm needed, start it here.
            startRecording(context, rec.recordId);
            return;
        }
        // Checked only after the immediate-start branch, so a missing AlarmManager affects future
        // alarms but never a recording that is already due.
        if (am == null) return;
        PendingIntent pi = recordStartIntent(context, rec.recordId);
        // canScheduleExactAlarms exists only from API 31, hence the version guard. The inexact
        // alarm may fire later than the requested time.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    /**
     * Turning off showSoftInputOnFocus keeps the system keyboard from opening, so text is entered
     * only through the keypad dialog. remoteKeyListener receives every key except OK/Enter
     * key-downs; it may be null.
     */
    public static void attachKeypad(final Activity activity, View.OnKeyListener remoteKeyListener,
                                    final EditText field, final Runnable onCommit, final boolean searchMode) {
        field.setShowSoftInputOnFocus(false);
        field.setOnClickListener(v -> {
            activity.onUserInteraction();
            showKeypad(activity, field, onCommit, searchMode);
        });
        // OK/Enter opens the keypad; every other key goes to the caller's listener.
        field.setOnKeyListener(new EnterKeyListener(activity, remoteKeyListener, field, onCommit, searchMode));
    }

    /**
     * Below API 26 a channel-less builder is returned. From API 26 on, the channel is created the
     * first time it is found missing, before the builder bound to it is returned.
     */
    public static Notification.Builder createNotificationBuilder(Context ctx) {
        if (Build.VERSION.SDK_INT < 26)
            return new Notification.Builder(ctx);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null && NotificationChannelHelper.getNotificationChannel(nm) == null) {
            nm.createNotificationChannel(NotificationChannelHelper.newNotificationChannel());
        }
        return NotificationChannelHelper.newNotificationBuilder(ctx);
    }

    /**
     * Reads an unsigned 16-bit length, where 0xFFFF is an escape followed by a 32-bit length, then
     * that many UTF-8 bytes; the bytes 00 03 61 62 63 give "abc". It reads straight from
     * buf.array() at the current position, so the buffer must be array-backed, as the wrapped
     * buffer in loadPlaylist is. A negative or oversized length throws BufferUnderflowException.
     */
    public static String readString(java.nio.ByteBuffer buf) {
        int len = buf.getShort() & 0xFFFF;
        if (len == 0xFFFF) len = buf.getInt();
        if (len < 0 || len > buf.remaining()) throw new java.nio.BufferUnderflowException();
        String s = new String(buf.array(), buf.position(), len, java.nio.charset.StandardCharsets.UTF_8);
        ((Buffer) buf).position(buf.position() + len);
        return s;
    }

    /**
     * Mirrors readString, and the length counts UTF-8 bytes rather than characters. Lengths
     * 0..65534 take the short form, while 65535 and above use the escape. For example, 70000 bytes
     * are written as FF FF, then 00 01 11 70, then the bytes.
     */
    public static void writeString(java.io.DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (b.length < 0xFFFF) {
            out.writeShort(b.length);
        } else {
            out.writeShort(0xFFFF);
            out.writeInt(b.length);
        }
        out.write(b);
    }

    /**
     * Falls back to the decor view when nothing has focus, so there is always a window token to
     * hide the input method from.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ── Full keyboard (Latin + Arabic) ───────────────────────────────────────
    public static final String[][] latinKeys = {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "'"},
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "-"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l", ":", "&"},
            {"z", "x", "c", "v", "b", "n", "m", ",", ".", "!", "?"}};
    /**
     * Both layouts are four rows of eleven keys sharing the same digit row, so a key position
     * exists in either layout.
     */
    public static final String[][] arabicKeys = {{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "\u0621"},
            {"\u0636", "\u0635", "\u062b", "\u0642", "\u0641", "\u063a", "\u0639", "\u0647", "\u062e", "\u062d",
            "\u062c"},
            {"\u0634", "\u0633", "\u064a", "\u0628", "\u0644", "\u0627", "\u062a", "\u0646", "\u0645", "\u0643",
            "\u0637"},
            {"\u0630", "\u0626", "\u0624", "\u0631", "\u0649", "\u0629", "\u0648", "\u0632", "\u0638", "\u062f",
            "\u0623"}};

    /** Opens the on-screen keyboard dialog for the field, unless the activity is finishing. */

    public static void showKeypad(Activity activity, EditText field, Runnable onCommit, boolean searchMode) {
        if (activity.isFinishing()) return;

        SearchKeyboard dialog = new SearchKeyboard(activity, field, onCommit, searchMode);
        // The static field is overwritten on every call and refers only to the newest dialog.
        activeDialog = dialog.dialog;
        activeDialog.setOnDismissListener(new DismissListener(dialog, 1));
        activeDialog.show();
    }


    /**
     * Assigns each distinct string the next table index on first sight and ignores repeats. Adding
     * "a", "b", "a" leaves the table as [a, b] with a at 0 and b at 1.
     */
    public static void addIndexed(HashMap<String, Integer> index, ArrayList<String> table, String s) {
        if (index.get(s) == null) {
            index.put(s, table.size());
            table.add(s);
        }
    }

    /**
     * Linear search over a copy of the list. The returned object is the same instance the cache
     * holds, because loadRecordings copies the list but not its elements.
     */
    public static RecordingInfo findRecording(Context context, long recId) {
        for (RecordingInfo r : loadRecordings(context)) if (r.recordId == recId) return r;
        return null;
    }


    /**
     * Storage is parsed only on the first call. If parsing fails partway, the entries read before
     * the failure stay in the cache, and later calls never reread the preferences.
     */
    public static synchronized ArrayList<RecordingInfo> loadRecordings(Context context) {
        if (recordingCache == null) {
            recordingCache = new ArrayList<>();
            try {
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("recordings", Context.MODE_PRIVATE);
                JSONArray arr = new JSONArray(prefs.getString("list", "[]"));
                for (int i = 0; i < arr.length(); i++) recordingCache.add(RecordingInfo.fromJson(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
        // A fresh list, so callers can add or remove entries without touching the cache until they
        // pass it to saveRecordings.
        return new ArrayList<>(recordingCache);
    }


    /**
     * Repairs states after a restart in a fixed order. A "recording" entry the service is not
     * running becomes scheduled if its padded end is still ahead, and done otherwise. A scheduled
     * entry whose padded end has passed becomes failed. Saving before re-arming means a recording
     * started at once by scheduleRecording sees the repaired list. For example, with the service
     * idle at 20:30 and a padded end of 21:00, the entry is re-scheduled and, since its start has
     * passed, started immediately.
     */
    public static void rescheduleRecordings(Context context) {
        long now = System.currentTimeMillis();
        java.util.ArrayList<RecordingInfo> recs = loadRecordings(context);
        for (RecordingInfo r : recs) {
            if ("recording".equals(r.state) && RecordService.active == null) {
                r.state = (r.getEndWithPadding() > now) ? "scheduled" : "done";
            }
            if ("scheduled".equals(r.state) && r.getEndWithPadding() <= now) {
                r.state = "failed";
                r.note = "the device was off at that time";
            }
        }
        saveRecordings(context, recs);
        for (RecordingInfo r : recs) if ("scheduled".equals(r.state)) scheduleRecording(context, r);
    }

    /** Details for a user-facing refusal: which recording sits in the way. */

    public static String describeConflict(Context context, long start, long end) {
        long now = System.currentTimeMillis();
        RecordingInfo blocker = null;
        for (RecordingInfo r : loadRecordings(context)) {
            boolean active = "scheduled".equals(r.state) || isActivelyRecording(r);
            if (active && r.startTime < end && r.endTime > Math.max(start, now)) {
                blocker = r;
                break;
            }
        }
        if (blocker == null) return null;
        StringBuilder msg = new StringBuilder("\"").append(blocker.recordingTitle).append("\" on ").append(blocker.channelLabel);
        StringBuilder detail;
        String time;
        // A running blocker is described by its end time only; an upcoming one by its day and its
        // full time range.
        if (isActivelyRecording(blocker)) {
            detail = new StringBuilder(" is recording until ");
            time = TimeFormat.formatTime(context, blocker.endTime);
        } else {
            detail = new StringBuilder(" is set to record  \u00b7  ").append(TimeFormat.dayLabel(blocker.startTime)).append(" ");
            time = TimeFormat.formatRange(context, blocker.startTime, blocker.endTime);
        }
        return msg.append(detail.append(time)).append(
                ".\nOnly one recording at a time. Remove that one in \u2630 \u2192 Recordings.").toString();
    }

    /**
     * Tries each start offset 0..187 and needs six bytes of 0x47, the MPEG-TS sync byte, spaced
     * 188 bytes apart. A check needs offset + 940 < len, so with len 941 only offset 0 is tested.
     */
    public static boolean looksLikeMpegTs(byte[] buf, int len) {
        for (int offset = 0; offset < 188; offset++) {
            if (offset + 188 * 5 >= len) break;
            boolean ok = true;
            for (int i = 0; i < 6; i++) {
                if (buf[offset + i * 188] != 0x47) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    public static synchronized RecordingInfo createPart(Context context, RecordingInfo base, int partNumber) {
        RecordingInfo part = new RecordingInfo();
        // XORing the part number shifted by 40 bits and a nanoTime remainder makes the part's id
        // differ from the base id.
        part.recordId = base.recordId ^ ((long) partNumber << 40) ^ (System.nanoTime() % 1000L);
        part.channelKey = base.channelKey;
        part.channelLabel = base.channelLabel;
        part.url = base.url;
        part.provider = base.provider;
        // fresh numbering: continuing a part that is itself a part must not
        // turn into "Title (part 2) (part 3)"
        String baseTitle = base.recordingTitle.replaceAll(" \\(part \\d+\\)$", "");
        // A title of "News (part 2)" continued as part 3 becomes "News (part 3)".
        part.recordingTitle = baseTitle + " (part " + partNumber + ")";
        part.startTime = base.startTime;
        part.endTime = base.endTime;
        part.state = "recording";
        // "/x/News.ts" becomes "/x/News - part 2.ts", and "/x/News - part 2.ts" becomes "/x/News -
        // part 3.ts". A path not ending in .ts keeps its whole text and gets the suffix appended.
        part.filePath = base.filePath.replaceAll("( - part \\d+)?\\.ts$", "") + " - part " + partNumber + ".ts";
        ArrayList<RecordingInfo> recs = loadRecordings(context);
        recs.add(part);
        saveRecordings(context, recs);
        return part;
    }

    /** Returns false when a file that should have been deleted could not be. */

    public static synchronized boolean removeRecording(Context context, long recId, boolean deleteFile) {
        // The result stays true when the file is already missing or the path is empty.
        boolean fileOk = true;
        ArrayList<RecordingInfo> recs = loadRecordings(context);
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited. Every entry with the id is handled, not just the first.
        for (int i = recs.size() - 1; i >= 0; i--) {
            if (recs.get(i).recordId == recId) {
                if (deleteFile && !recs.get(i).filePath.isEmpty()) {
                    File f = new File(recs.get(i).filePath);
                    if (f.exists() && !f.delete()) {
                        fileOk = false;
                        continue; // keep the entry — the file is still on disk
                    }
                }
                recs.remove(i);
            }
        }
        saveRecordings(context, recs);
        return fileOk;
    }

    /**
     * Handles three cases. An entry marked recording that the service is not running is finalized
     * here. A running one is stopped by the service. Any other state has its alarm cancelled and
     * its entry removed, while any file is kept.
     */
    public static void stopRecording(Context context, long recId) {
        RecordingInfo info = findRecording(context, recId);
        if (info == null) return;

        if ("recording".equals(info.state)) {
            if (!isActivelyRecording(info)) {
                // Marked as recording but not running: the file size decides
                // whether it ends as done or failed.
                long size = info.filePath.isEmpty() ? 0L : new File(info.filePath).length();
                info.bytesWritten = size;
                info.state = (size > 0) ? "done" : "failed";
                // An existing note, such as a failure reason, is kept rather than replaced.
                if (info.note.isEmpty()) info.note = "interrupted";
                updateRecording(context, info);
                return;
            }
            // The running recording is stopped by the service.
            context.startService(new Intent(context, RecordService.class)
                    .setAction("com.kj.glassiptv.RECORD_STOP"));
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancelling works because recordStartIntent rebuilds the same action, component and
            // request code used when the alarm was armed.
            am.cancel(recordStartIntent(context, recId));
        }
        removeRecording(context, recId, false);
    }

    /**
     * The stored state and the service's current recording must agree. A "recording" entry left
     * behind while the service holds nothing, or holds another id, counts as not active.
     */
    public static boolean isActivelyRecording(RecordingInfo info) {
        RecordingInfo active = RecordService.active;
        return "recording".equals(info.state) && active != null && active.recordId == info.recordId;
    }

    /**
     * Returns a scheduled or running entry on the same channel that covers at least half of the
     * requested span. For a request of 20:00–21:00, an entry of 20:20–21:30 overlaps 40 minutes,
     * which is at least 30, so it is returned. An entry of 20:40–22:00 overlaps 20 minutes and is
     * skipped.
     */
    public static RecordingInfo findOverlapping(Context context, String channelKey, long start, long end) {
        for (RecordingInfo r : loadRecordings(context)) {
            if (!r.channelKey.equals(channelKey)) continue;
            if (!("scheduled".equals(r.state) || isActivelyRecording(r))) continue;
            long overlap = Math.min(r.endTime, end) - Math.max(r.startTime, start);
            if (overlap >= (end - start) / 2) return r;
        }
        return null;
    }

    /**
     * Synchronised for the same reason as {@code updateRecording}: a concurrent read-modify-write
     * loses one edit.
     */

    public static synchronized void saveRecordings(Context context, java.util.ArrayList<RecordingInfo> recs) {
        // The cache is replaced before serializing. An entry whose toJson throws is left out of
        // the stored JSON but stays in the cache, and apply() writes the preferences
        // asynchronously.
        recordingCache = new ArrayList<>(recs);
        JSONArray arr = new JSONArray();
        for (RecordingInfo r : recs) {
            try {
                arr.put(r.toJson());
            } catch (Exception ignored) {
            }
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("recordings", Context.MODE_PRIVATE);
        prefs.edit().putString("list", arr.toString()).apply();
    }

    public static File getVodCacheFile(Context context, String providerId) {
        // One file per provider id, kept in the cache directory, which the system may clear at any
        // time.
        return new File(context.getCacheDir(), "vod_" + providerId + ".bin");
    }

    /**
     * Reads the whole cache file, then parses it in this order: a marker, a 32-byte SHA-256 of
     * prefsFingerprint, a group table, a URL-prefix table, an item count, the items, and the
     * marker again. A fingerprint mismatch returns null, so a change in the fingerprinted settings
     * discards the cache. Item keys are prefixed with pid, and an empty result also returns null.
     */
    public static ChannelList loadPlaylist(Context context, String id, String prefsFingerprint, String pid, boolean hasGroupDimension) {
        File file = getVodCacheFile(context, id);
        if (!file.exists()) return null;
        byte[] raw;
        // Any failure to open, read or close the file yields null.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "r")) {
            raw = new byte[(int) f.length()];
            f.readFully(raw);
        } catch (Throwable t) {
            return null;
        }
        try {
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(raw);
            // Leading marker, then the SHA-256 of the fingerprint the cache was built for.
            if (buf.getInt() != 0x42564F31) return null;
            byte[] stored = new byte[32];
            buf.get(stored);
            // MessageDigest.isEqual compares the stored and freshly computed digests byte by byte
            // over the full length.
            if (!java.security.MessageDigest.isEqual(stored,
                    java.security.MessageDigest.getInstance("SHA-256").digest(
                            prefsFingerprint.getBytes(java.nio.charset.StandardCharsets.UTF_8)))) return null;
            String[] groups = new String[buf.getInt()];
            for (int i = 0; i < groups.length; i++) groups[i] = readString(buf);
            String[] urls = new String[buf.getInt()];
            for (int i = 0; i < urls.length; i++) urls[i] = readString(buf);
            ChannelList list = new ChannelList();
            ArrayList<MediaItem> items = list.channels;
            LinkedHashMap<String, List<MediaItem>> tree = list.groups;
            for (String g : groups) tree.put(g, new ArrayList<>());
            int count = buf.getInt();
            items.ensureCapacity(count);
            for (int i = 0; i < count; i++) {
                String itemId = readString(buf);
                String name = readString(buf);
                String streamUrl = urls[buf.getInt()] + readString(buf);
                String group = groups[buf.getInt()];
                // The format string is looked up in the same table as the URL prefixes.
                String format = urls[buf.getInt()];
                String size = readString(buf);
                String key = ProviderStore.prefixProviderId(pid, itemId);
                MediaItem item = new MediaItem(hasGroupDimension, key, name, streamUrl, group, format, size, buf.getLong());
                items.add(item);
                list.index.put(key, item);
                // Every group read from the table was put into the tree beforehand, so this lookup
                // finds a list whenever the group index is valid.
                tree.get(group).add(item);
            }
            // Closing marker: a truncated file is rejected.
            if (buf.getInt() != 0x42564F31) return null;
            // Drops groups without items and keeps the file's order for the rest, since the map is
            // a LinkedHashMap.
            tree.values().removeIf(List::isEmpty);
            return items.isEmpty() ? null : list;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Follows up to six redirects and samples the response. Returns 1 for an MPEG-TS stream,
     * 2 for an M3U playlist, 0 otherwise. Hosts that failed with an I/O error are added to
     * {@code holders}.
     */

    public static int probeStyle(Context context, String pid, int style, String userAgent, String url, HashSet<String> holders) {
        // The provider's credentials are read only to redact them from the log lines.
        SharedPreferences prefs = ProviderStore.getProviderPrefs(context, pid);
        String user = prefs.getString("user", ""), pw = prefs.getString("pass", "");
        HttpURLConnection conn = null;
        int code = 0;
        long t0 = android.os.SystemClock.uptimeMillis();
        String host = "";
        try {
            URL current = new URL(url);
            // Each hop is requested with redirects turned off, so every host is logged and
            // checked. After six redirects in a row, conn is null and the check after the loop
            // returns 0.
            for (int hop = 0; hop < 6; hop++) {
                host = current.getHost();
                // A redirect target that already failed with an I/O error is not tried again.
                if (hop > 0 && holders.contains(host)) {
                    Log.w("GlassIPTV", "replay probe style " + style + ": " + host + " did not answer before, skipped");
                    return 0;
                }
                conn = (HttpURLConnection) new URL(current.toString()).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(9_000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", userAgent);
                code = conn.getResponseCode();
                Log.w("GlassIPTV", "replay probe style " + style + " hop " + hop + ": " + current.getHost() + ":" + current.getPort() + " path=" + redactCredentials(current.getPath(), user, pw) + " -> HTTP " + code + " in " + (android.os.SystemClock.uptimeMillis() - t0) + " ms");
                // Any non-3xx code ends the loop with the connection still open for reading.
                if (code < 300 || code >= 400) break;
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                conn = null;
                if (location == null) return 0;
                // A relative Location is resolved against the current URL.
                current = new URL(current, location);
            }
            if (code < 200 || code >= 300 || conn == null) return 0;
            Log.w("GlassIPTV", "replay probe style " + style + ": type=" + conn.getContentType() + " length=" + conn.getHeaderField("Content-Length"));
            java.io.InputStream in = conn.getInputStream();
            // Reads for at most eight seconds or 1.5 MB; the first 1504 bytes are kept.
            byte[] buf = new byte[64 * 1024];
            byte[] head = new byte[1504];
            int headLen = 0;
            long total = 0, firstByteMs = -1;
            long deadline = android.os.SystemClock.uptimeMillis() + 8_000;
            int n;
            // The limits are checked only between reads, so the total can pass 1.5 MB by up to one
            // buffer. A blocking read is bounded by the 9-second read timeout, not by the
            // deadline.
            while (android.os.SystemClock.uptimeMillis() < deadline && total < 1_500_000 && (n = in.read(buf)) >= 0) {
                if (firstByteMs < 0) firstByteMs = android.os.SystemClock.uptimeMillis() - t0;
                if (headLen < head.length) {
                    int take = Math.min(n, head.length - headLen);
                    System.arraycopy(buf, 0, head, headLen, take);
                    headLen += take;
                }
                total += n;
            }
            long elapsed = android.os.SystemClock.uptimeMillis() - t0;
            // Despite its name, this value is in milliseconds, and 8 × bytes / ms equals kbit/s;
            // 1000000 bytes in 4000 ms logs 2000 kbit/s. The floor of 1 avoids dividing by zero.
            long elapsedSec = Math.max(1, elapsed);
            // The log preview shows either the TS verdict or up to 160 bytes of text with
            // non-printable characters shown as dots and credentials redacted.
            String beginning = headLen == 0 ? "" : looksLikeMpegTs(head, headLen)
                    ? "MPEG-TS packets"
                    : redactCredentials(new String(head, 0, Math.min(headLen, 160), java.nio.charset.StandardCharsets.UTF_8).replaceAll("[^\\x20-\\x7E]", "."), user, pw);
            Log.w("GlassIPTV", "replay probe style " + style + ": " + total + " bytes, first byte after " + firstByteMs + " ms, " + (8L * total / elapsedSec) + " kbit/s, starts with: " + beginning);
            // Needs at least 9400 bytes (fifty 188-byte packets) as well as the sync pattern in
            // the kept head. Otherwise the head is checked for an M3U header.
            if (total >= 188 * 50 && looksLikeMpegTs(head, headLen)) return 1;
            return new String(head, 0, headLen, java.nio.charset.StandardCharsets.UTF_8).startsWith("#EXTM3U") ? 2 : 0;
        } catch (Exception ex) {
            // Only I/O failures mark the host. A malformed starting URL also counts, as
            // MalformedURLException is an IOException, and it adds the empty host.
            if (ex instanceof java.io.IOException) holders.add(host);
            Log.w("GlassIPTV", "replay probe style " + style + " failed after " + (android.os.SystemClock.uptimeMillis() - t0) + " ms: " + ex.getClass().getSimpleName() + " " + redactCredentials(String.valueOf(ex.getMessage()), prefs.getString("user", ""), prefs.getString("pass", "")));
            return 0;
        } finally {
            // Releases the connection kept open after the last hop, whether the method returns
            // normally or through an exception.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Replaces both the raw and the URL-encoded credentials, then masks any username= or password=
     * value, ignoring case; "?username=bob&password=x" becomes "?username=***&password=***". Empty
     * credentials are skipped because replacing an empty string would insert the marker between
     * every character.
     */
    public static String redactCredentials(String text, String user, String pass) {
        if (text == null) return "";
        if (!user.isEmpty()) text = text.replace(user, "<user>").replace(PlaylistParser.urlEncode(user), "<user>");
        if (!pass.isEmpty()) text = text.replace(pass, "<pass>").replace(PlaylistParser.urlEncode(pass), "<pass>");
        return text.replaceAll("(?i)(username|password)=[^&\\s]*", "$1=***");
    }

}
