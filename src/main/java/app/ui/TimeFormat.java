/*
 * Formats times for display as a relative day label or as clock times in the device's 12- or
 * 24-hour style. All methods share one Date and US-locale formatters, so day names and AM/PM are
 * always in US English.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class TimeFormat {
    public static final Date scratchDate = new Date();
    public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.US);

    // Relative day name for the given time, or a short date further away.
    public static String dayLabel(long time) {
        // Both calendars are truncated to midnight in the default time zone, so only the calendar
        // day is compared.
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(time);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        other.set(Calendar.HOUR_OF_DAY, 0);
        other.set(Calendar.MINUTE, 0);
        other.set(Calendar.SECOND, 0);
        other.set(Calendar.MILLISECOND, 0);
        // Rounding absorbs days of 23 or 25 hours around clock changes: 23 hours gives 0.958,
        // which rounds to 1.
        long diff = Math.round((other.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0d);
        if (diff == 0) {
            return "Today";
        }
        if (diff == 1) {
            return "Tomorrow";
        }
        if (diff == -1) {
            return "Yesterday";
        }
        scratchDate.setTime(time);
        return dayFormat.format(scratchDate);
    }

    public static String formatTime(Context ctx, long time) {
        scratchDate.setTime(time);
        // A time of 13:05 shows as "13:05" with the 24-hour setting and as "1:05 PM" otherwise.
        return (DateFormat.is24HourFormat(ctx) ? shortTimeFormat : timeFormat).format(scratchDate);
    }

    public static String formatRange(Context ctx, long start, long end) {
        return formatTime(ctx, start) + " – " + formatTime(ctx, end);
    }
}
