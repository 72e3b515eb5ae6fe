/*
 * Keeps a local server running in the foreground while the ipad_on preference is on. Each start
 * command posts the ongoing notification; the first one made with the switch on takes a partial
 * wake lock and a high-performance Wi-Fi lock, refreshes the channels, creates the server,
 * publishes it as AccountManager.instance, empties its cache directory and starts two background
 * workers on its executor. The server field acts as the running flag, so later start commands only
 * refresh the notification. onDestroy undoes all of this and releases both locks.
 */
package com.kj.glassiptv;

import app.compat.NotificationChannelHelper;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.ui.AccountManager;
import app.ui.BackgroundWorker;
import app.ui.ChannelRepository;
import app.ui.ProviderStore;
import app.ui.RecordingManager;

import java.io.IOException;

/**
 * Foreground service that runs the iPad server, holding a wake lock and a
 * Wi-Fi lock while it is on. It stops itself when the "ipad_on" preference
 * is off.
 */
public class IpadService extends Service{

    public static final int flags = 0;

    public AccountManager server;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /** Starts the service; a refused start is ignored. */
    public static void startService(Context appContext) {
        Intent intent = new Intent(appContext, IpadService.class);
        try {
            // From API 26 the start goes through the foreground-service path; any RuntimeException
            // from either call is swallowed, leaving the service not running.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannelHelper.startForegroundService(appContext, intent);
            } else {
                appContext.startService(intent);
            }
        }
        catch (RuntimeException ignored) { }
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification opens the player.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, PlayerActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification n = RecordingManager.createNotificationBuilder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Behemoth on iPad is on")
                .setContentText("Turn it off in ☰ → iPad & phone")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // Called before the preference check so a service started as foreground always reaches
        // startForeground, even when it stops itself right after.
        startForeground(43, n);

        // A repeated start keeps the running server and only refreshes the notification.
        if (server != null) return START_STICKY; // already serving
        if (!ProviderStore.getAppPrefs(this).getBoolean("ipad_on", false)) {
            // Started while the switch is off — don't run.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "glassiptv:ipad");
            wakeLock.acquire();
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "glassiptv:ipad");
            wifiLock.acquire();
        }
        ChannelRepository.getInstance(this).refreshAsync();
        server = new AccountManager(this);
        // Marked running and published before the workers are started on its executor.
        server.running = true;
        AccountManager.instance = server;
        // Start from an empty cache directory.
        AccountManager.clearDirectory(server.cacheDir);
        server.cacheDir.mkdirs();
        server.executor.execute(new BackgroundWorker(server, 0));
        server.executor.execute(new BackgroundWorker(server, 1));
        return START_STICKY;
    }

    @Override public final void onDestroy() {
        if (server != null) {
            // Marks the server stopped before its socket is closed and its executor shut down.
            server.running = false;
            // Unpublishes only if no other server has replaced this one.
            if (AccountManager.instance == server) AccountManager.instance = null;
            if (server.serverSocket != null) try { server.serverSocket.close(); } catch (IOException ignored) {}
            server.setListener(null);
            // Live sessions end too, so no provider stream stays open.
            for (app.ui.DownloadTask session : server.sessions()) server.closeSession(session, null);
            server.executor.shutdownNow();
        }
        server = null;
        // Each lock is released only while held, since releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }
}
