/*
 * Runs recordings as a foreground service. onStartCommand loads the requested RecordingInfo and
 * either rejects it or queues it behind the running one. Otherwise it picks the source and a free
 * file name and checks the free space. It then marks the recording as running, takes wake and
 * Wi-Fi locks and starts a BackgroundTask on a "recorder" thread. The static active, rateStartTime
 * and rateStartBytes fields and the observers list are shared, so screens can read the running
 * recording without binding. Stop intents, onTimeout and onDestroy set stopRequested; releaseLocks
 * frees the locks.
 */
package com.kj.glassiptv;

import app.player.BackgroundTask;
import app.tasks.ActionRunnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import app.ui.AccountManager;
import app.ui.ChannelCallback;
import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;
import app.ui.TimeFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Foreground service that records one stream at a time; a second scheduled
// recording waits for the running one or is rejected.
public class RecordService extends Service {

    /**
     * The recording in progress, or null; every early exit checks it, so a running recording keeps
     * its service alive.
     */
    public static volatile RecordingInfo active;
    public static volatile long rateStartTime;
    public static volatile long rateStartBytes;
    public static volatile long progressMarkTime;
    /** Id of a recording to delete, with its file, once its stop has finished. */
    public static volatile long deleteAfterStopId;
    public volatile boolean stopRequested;
    /**
     * Id and time of a recording accepted to follow the running one; nextScheduledTime stays
     * Long.MAX_VALUE while none is waiting.
     */
    public volatile long nextScheduled;
    public volatile long nextScheduledTime = Long.MAX_VALUE;
    /**
     * Static and shared: RecordingsActivity adds itself on resume and removes itself on pause.
     */
    public static final ArrayList<ChannelCallback> observers = new ArrayList<ChannelCallback>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Thread running BackgroundTask; it is interrupted on a stop intent or on timeout.
     */
    public Thread worker;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A stop intent never starts anything; it only sets the flag and interrupts, and it stops
        // the service if nothing is running.
        if (intent != null && "com.kj.glassiptv.RECORD_STOP".equals(intent.getAction())) {
            // Stop request: interrupt the running worker.
            stopRequested = true;
            if (worker != null)
                worker.interrupt();
            if (active == null)
                stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent is treated as id 0.
        long recordId = intent == null ? 0 : intent.getLongExtra("rec_id", 0);
        RecordingInfo info = RecordingManager.findRecording(this, recordId);
        // Go to the foreground at once, showing the running recording if there
        // is one.
        startForeground(42,
                active != null ? buildNotification(active)
                : RecordingManager.createNotificationBuilder(this)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle("● Starting a recording…")
                        .build());
        // Anything but a scheduled recording, including a missing one, is ignored; the service is
        // stopped only when no recording is running.
        if (info == null || !"scheduled".equals(info.state)) {
            if (active == null) {
                stopForeground(true);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Another scheduled recording while one is running: if it starts after
        // that one has finished, hand it over at the right time; otherwise
        // reject it now.
        if (active != null) {
            // Example: the running one ends at 21:00; one starting at 21:30 is queued with
            // nextScheduledTime 21:30, while one starting at 20:45 fails. Math.max keeps a start
            // time already in the past from being earlier than now, and of several accepted ones
            // the earliest keeps the slot, its time and its id together.
            if (info.startTime >= active.endTime) {
                long start = Math.max(System.currentTimeMillis(), info.startTime);
                if (start < nextScheduledTime) {
                    nextScheduledTime = start;
                    nextScheduled = info.recordId;
                }
                return START_NOT_STICKY;
            }
            info.state = "failed";
            info.note = "another recording (" + active.channelLabel + ") was running";
            RecordingManager.updateRecording(this, info);
            return START_NOT_STICKY;
        }
        // After a restart the channel could have disappeared from the playlist.
        ChannelInfo channel = ChannelRepository.getInstance(this).findChannel(info.channelKey);
        // The stored URL wins; otherwise the epg field of the channel found by channelKey is used.
        String source = !info.url.isEmpty() ? info.url
                : (channel != null ? channel.epg : null);
        if (source == null) {
            info.state = "failed";
            info.note = "channel no longer in the playlist";
            RecordingManager.updateRecording(this, info);
            if (active == null) {
                stopForeground(true);
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        File file;
        if (!info.filePath.isEmpty()) {
            file = new File(info.filePath);
        } else {
            String label = info.channelLabel + " - " + info.recordingTitle + " - "
                    + new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(new Date(info.startTime));
            // Each run of \ / : * ? " < > | becomes one underscore, then the name is trimmed and
            // cut to 120 characters, e.g. "Film: A/B" becomes "Film_ A_B".
            String baseName = label.replaceAll("[\\\\/:*?\"<>|]+", "_").trim();
            if (baseName.length() > 120)
                baseName = baseName.substring(0, 120);
            File folder = RecordingManager.getRecordingsDir(this);
            file = new File(folder, baseName + ".ts");
            // Finds the first free name: "name.ts", then "name (2).ts", "name (3).ts" and so on.
            for (int number = 2; file.exists(); number++)
                file = new File(folder, baseName + " (" + number + ").ts");
        }
        // Enough space on the target medium?
        long freeBytes = Long.MAX_VALUE;
        try {
            // If StatFs fails, the value stays Long.MAX_VALUE, so the space check passes instead
            // of blocking the recording.
            freeBytes = new StatFs(file.getParent()).getAvailableBytes();
        } catch (Exception e) {
        }
        // 300 MiB is 314,572,800 bytes.
        if (freeBytes < 300L * 1024 * 1024) {
            info.state = "failed";
            info.note = "not enough free space (plug in a USB drive)";
            RecordingManager.updateRecording(this, info);
            if (active == null) {
                stopForeground(true);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        info.filePath = file.getAbsolutePath();

        info.state = "recording";
        RecordingManager.updateRecording(this, info);

        // Resets the stop flag and the handover slot for the new recording, so a stop or a queued
        // id from before does not carry over.
        stopRequested = false;
        nextScheduled = 0;
        nextScheduledTime = Long.MAX_VALUE;
        rateStartTime = 0;
        active = info;
        // Select all providers, then put the saved selection back.
        String saved = AccountManager.active;
        AccountManager.setActiveTag(this, "*");
        AccountManager.active = saved;
        // The same id, 42, replaces the placeholder notification with the real one.
        startForeground(42, buildNotification(info));
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        if (pm != null) {
            // Keep the CPU awake while recording, for at most 6 hours.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "glassiptv:record");
            // 6 × 60 × 60 × 1000 = 21,600,000 ms; the lock drops by itself after that, even if the
            // worker still runs.
            wakeLock.acquire(6 * 60L * 60 * 1000);
        }
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            // The Wi-Fi lock has no timeout and is held until releaseLocks.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "glassiptv:record");
            wifiLock.acquire();
        }
        mainHandler.post(new ActionRunnable(info, 15));

        // The worker gets the recording, the chosen source and the file, while onStartCommand
        // returns at once.
        worker = new Thread(new BackgroundTask(this, info, source, file, 1), "recorder");
        worker.start();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    public final Notification buildNotification(RecordingInfo info) {
        // Tapping the notification opens the player
        Intent open = new Intent(this, PlayerActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android; FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across rebuilt notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The end time shown includes padding, from getEndWithPadding, and setOngoing keeps the
        // notification from being swiped away.
        return RecordingManager.createNotificationBuilder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("● Recording " + info.channelLabel)
                .setContentText(info.recordingTitle + " until "
                        + TimeFormat.formatTime(this, info.getEndWithPadding()))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public final void releaseLocks() {
        // The isHeld checks matter: the wake lock may already have timed out, and releasing a lock
        // that is not held throws.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    // Foreground time limit reached: stop the worker, and the service when no
    // recording is running.
    @Override
    public final void onTimeout(int startId, int fgsType) {
        stopRequested = true;
        if (worker != null)
            worker.interrupt();
        if (active == null) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public final void onDestroy() {
        stopRequested = true; // the worker must not go on after the service is gone
        // The worker thread is not interrupted here, only flagged; the locks are released at once.
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

}
