/*
 * Handles three broadcasts. A recording-start alarm hands its id to RecordingManager. Boot and
 * own-package updates reschedule all recording timers and, if the "ipad_on" app preference is set,
 * start IpadService.
 */
package com.kj.glassiptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.ui.RecordingManager;

// Alarm: scheduled recording start. Boot/update: reschedule the timers and
// start the iPad service if it is switched on.
public class RecordReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.kj.glassiptv.RECORD_START".equals(intent.getAction())) {
            long recordId = intent.getLongExtra("rec_id", 0);
            // Id 0 means the extra is missing, so nothing starts.
            if (recordId != 0)
                RecordingManager.startRecording(context, recordId);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            RecordingManager.rescheduleRecordings(context);
            if (context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE)
                    .getBoolean("ipad_on", false))
                IpadService.startService(context);
            // After an update: reopen the saved screen if it was saved less
            // than ten minutes ago.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                SharedPreferences prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
                String reopen = prefs.getString("reopen", "");
                long reopenAt = prefs.getLong("reopen_at", 0);
                if (!reopen.isEmpty()) {
                    // The entry is removed with commit before the screen is started, so it is used
                    // at most once even if starting fails. Example: saved 9 minutes earlier,
                    // 540000 ≤ 600000, so the screen reopens; saved 11 minutes earlier, the entry
                    // is only dropped.
                    prefs.edit().remove("reopen").commit();
                    if (System.currentTimeMillis() - reopenAt <= 600000L) {
                        // Start failures are swallowed, e.g. a saved class name that no longer
                        // exists.
                        try {
                            context.startActivity(new Intent().setClassName(context, reopen)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

}
