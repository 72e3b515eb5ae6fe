/*
 * Calls of platform members that only exist on newer Android versions, kept in one class so the
 * callers can guard them with a version check: starting a foreground service (API 26), the one
 * notification channel the app posts to (API 26), and registering a receiver with an export
 * flag (API 33).
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class NotificationChannelHelper {

    /** The single channel used by the recording and iPad-server notifications. */
    public static final String CHANNEL_ID = "glassiptv";

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel getNotificationChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel newNotificationChannel() {
        return new NotificationChannel(CHANNEL_ID, "Recordings and background services", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
