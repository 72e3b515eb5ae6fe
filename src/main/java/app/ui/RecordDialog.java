/*
 * Holds the state of a timed-recording form: the selected channel index plus start and end times
 * in epoch milliseconds, shown in five dialog rows. The constructor clamps the proposed window and
 * builds the rows. Each row's key and click listeners receive that row's index. adjust moves one
 * value by a signed step, keeping the start from the current 5-minute slot up to 14 days ahead and
 * the length between 5 minutes and 6 hours. It then calls refresh to rewrite every row label from
 * the current state.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kj.glassiptv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Dialog for choosing channel, day, start and end of a timed recording. */
public final class RecordDialog {
    private static final long MAX_WINDOW_MS = 6L * 3600000;  // 6h cap on the recording window
    /**
     * These indices name both the rows in rows[] and the row argument of adjust.
     */
    private static final int CHANNEL = 0, DAY = 1, START = 2, END = 3, ACTION = 4;
    public final Activity activity;
    public final TextView summaryView;
    public final TextView[] rows = new TextView[5];
    public final ArrayList channels;
    /**
     * Index of the channel that was current when the dialog opened. Unlike selectedIndex, it never
     * changes.
     */
    public final int startIndex;
    public final String channelId;
    public final ResultsAppender listener;
    public final AlertDialog dialog;
    public int selectedIndex;
    public long startTime;
    public long endTime;

    public RecordDialog(Activity activity, List channels, ChannelInfo current,
                        String channelId, long proposedStart, long proposedEnd, ResultsAppender listener) {
        this.activity = activity;
        // Copies the list, so later changes to the caller's list do not shift the indices used
        // here.
        this.channels = new ArrayList(channels);
        this.channelId = channelId;
        this.listener = listener;
        int initialIndex = 0;
        for (int i = 0; i < channels.size(); i++) {
            // Matches by URL, and the last match wins. If nothing matches, the index stays 0.
            if (((ChannelInfo) channels.get(i)).url.equals(current.url)) initialIndex = i;
        }
        this.startIndex = initialIndex;
        this.selectedIndex = initialIndex;
        long now = System.currentTimeMillis();
        // Floors now to its 5-minute slot. For example, 10:07:30 becomes 10:05:00, so a proposed
        // 09:00 start becomes 10:05:00.
        this.startTime = Math.max(proposedStart, now - (now % 300000L));  // no earlier than the current 5-min slot
        // The end is at least 5 minutes after the start, then capped at 6 hours. For example,
        // start 10:05 with a proposed end of 17:00 gives 16:05.
        this.endTime = Math.max(proposedEnd, startTime + 300000L);
        if (endTime - startTime > MAX_WINDOW_MS) endTime = startTime + MAX_WINDOW_MS;

        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int sidePad = (int) (20 * density);
        body.setPadding(sidePad, (int) (10 * density), sidePad, (int) (14 * density));
        for (int i = 0; i < rows.length; i++) {
            TextView row = (TextView) activity.getLayoutInflater().inflate(R.layout.item_setting, body, false);
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setOnKeyListener(new SeekKeyListener(this, i));
            row.setOnClickListener(new ItemClickListener(i, 1, this));
            rows[i] = row;
            body.addView(row);
        }
        summaryView = new TextView(activity);
        summaryView.setTextSize(14f);
        TextView summary = summaryView;
        int sumPad = (int) (12 * density);
        summary.setPadding(sumPad, (int) (8 * density), sumPad, 0);
        body.addView(summary);

        dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Record at a set time").setView(body).create();
        refresh();
        summaryView.setTextColor(0xFFB8C2CF);
        summaryView.setText("◀ ▶ to change, hold for faster. Adds 1 min before and 3 min after.");
    }

    /**
     * Adds calendar days rather than fixed 24-hour blocks, so the local clock time stays the same
     * across daylight-saving changes.
     */
    public static long shiftTime(int days, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

    public final void adjust(int row, int delta, int repeat) {
        long now = System.currentTimeMillis();
        long nowFloor = now - (now % 300000L);
        long duration = endTime - startTime;
        // Held keys (repeat above 25) move start or end by 30 minutes per step instead of 5. On
        // the channel row they skip 10 channels instead of 1.
        int accel = repeat > 25 ? 6 : 1;
        this.summaryView.setTextColor(0xFFB8C2CF);
        this.summaryView.setText("◀ ▶ to change, hold for faster. Adds 1 min before and 3 min after.");
        if (row == CHANNEL) {
            if (channels.isEmpty()) return;
            int channelAccel = repeat > 25 ? 10 : 1;
            // floorMod wraps both ways. For example, index 0 with delta -1 over 50 channels gives
            // 49.
            selectedIndex = Math.floorMod(selectedIndex + delta * channelAccel, channels.size());
        } else if (row == DAY) {
            long newStart = shiftTime(delta, startTime);
            long newEnd = shiftTime(delta, endTime);
            // Moving back a day past the current slot pins the start to that slot and keeps the
            // same length. For example, today 20:00–21:00 minus one day at 10:07 becomes
            // 10:05–11:05.
            if (delta < 0 && newStart < nowFloor) {
                newEnd = nowFloor + (newEnd - newStart);
                newStart = nowFloor;
            }
            long nowLimit = shiftTime(14, nowFloor);
            // Starts more than 14 days past the current slot are rejected and nothing changes,
            // which is why the early return skips refresh.
            if (newStart > nowLimit) return;
            startTime = newStart;
            endTime = newEnd;
        } else if (row == START) {
            long newStart = startTime + delta * accel * 300000L;
            newStart = Math.max(nowFloor, newStart);
            long nowLimit = shiftTime(14, nowFloor);
            if (newStart > nowLimit) return;
            startTime = newStart;
            // Changing the start shifts the whole window, so the length stays the same.
            endTime = startTime + duration;
        } else if (row == END) {
            long newEnd = endTime + delta * accel * 300000L;
            // Clamps the end between 5 minutes and 6 hours after the start. For example, pushing
            // past start+6h stops at start+6h.
            newEnd = Math.max(startTime + 300000L, Math.min(startTime + MAX_WINDOW_MS, newEnd));
            endTime = newEnd;
        } else {
            return;
        }
        refresh();
    }

    public final void refresh() {
        ChannelInfo ch = (ChannelInfo) channels.get(selectedIndex);
        // A start at or before now is shown as "Now", and the length is then measured from the
        // current time.
        boolean now = startTime <= System.currentTimeMillis();
        rows[CHANNEL].setText("Channel     ◀  " + ch.index + "  " + ch.name + "  ▶");
        rows[DAY].setText("Day            ◀  " + TimeFormat.dayLabel(startTime) + "  ▶");
        rows[START].setText("Start           ◀  " + (now ? "Now" : TimeFormat.formatTime(activity, startTime)) + "  ▶");
        long minutes = (endTime - (now ? System.currentTimeMillis() : startTime)) / 60000L;
        // Short lengths show at least "1 min". Longer ones show hours plus any remaining minutes:
        // 125 minutes gives "2 h 5 min" and 120 gives "2 h".
        String length = minutes < 60 ? Math.max(1L, minutes) + " min"
                : (minutes / 60) + " h" + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + " min");
        rows[END].setText("End             ◀  " + TimeFormat.formatTime(activity, endTime) + "   (" + length + ")  ▶");
        rows[ACTION].setText("●   Record");
    }
}
