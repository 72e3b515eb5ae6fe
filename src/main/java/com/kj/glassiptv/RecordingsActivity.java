/*
 * Lists all recordings in a RecyclerView built in code, under a status line that shows where files
 * are saved and how much space is free. While resumed it is registered as a RecordService
 * observer, so onResult reloads the list, and it keeps refreshTask posted. reload reloads
 * while keeping the focused row. showOptions builds the menu for one recording by pairing each
 * label with a Runnable task, and deletes can go through confirm. A message from
 * showMessage holds the status line for six seconds before reloadItems writes the default line
 * again.
 */
package com.kj.glassiptv;

import app.sorting.RankComparator;

import app.tasks.ActionRunnable;
import app.tasks.RefreshTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ActivityListAdapter;
import app.ui.ChannelCallback;
import app.ui.DialogActionClickListener;
import app.ui.DialogClickListener;
import app.ui.RecordingActionTask;
import app.ui.RecordingBulkTask;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;
import app.ui.RecordingsStub;
import app.ui.Skin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

// All recordings: OK on one opens its options (play, stop, keep, cancel, delete).
public class RecordingsActivity extends Activity implements ChannelCallback {

    public static final int DEFAULT_VALUE = 0;
    public RecyclerView list;
    public TextView statusText;
    public TextView emptyText;
    /**
     * Rows in sorted order; reloadItems refills this same list rather than replacing it.
     */
    public final ArrayList<RecordingInfo> items = new ArrayList<RecordingInfo>();
    public final ActivityListAdapter adapter = new ActivityListAdapter(this, 3);
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Until this time a transient status line is not overwritten.
    public long statusUntil;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Sizes below are dp multiplied by density, e.g. 60dp at density 2.0 is 120 px.
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Background from the theme.
        TypedArray attrs = obtainStyledAttributes(new int[]{R.attr.skinScreenBg});
        Drawable scrim;
        try {
            scrim = attrs.getDrawable(0);
        } finally {
            // The TypedArray is recycled in finally, after the drawable has been read.
            attrs.recycle();
        }
        root.setBackground(scrim);
        // Used as the 60dp left and right padding.
        int textColor = (int)((float)60 * dp);
        root.setPadding(textColor, (int)((float)30 * dp), textColor, 0);

        TextView navLabel = new TextView(this);
        navLabel.setText("Recordings");
        // -1 is opaque white (0xFFFFFFFF).
        navLabel.setTextColor(-1);
        navLabel.setTextSize(28f);
        root.addView(navLabel);

        statusText = new TextView(this);
        statusText.setTextColor(Skin.resolveColor(this, R.attr.skinTextDim));
        statusText.setTextSize(14f);
        statusText.setPadding(0, (int)((float)4 * dp), 0, (int)((float)14 * dp));
        root.addView(statusText);

        emptyText = new TextView(this);
        emptyText.setTextColor(Skin.resolveColor(this, R.attr.skinTextDim));
        emptyText.setTextSize(17f);
        emptyText.setText("No recordings yet.\n\n"
                + "To record: on live TV press ☰ → \"● Record now\",\n"
                + "or in the TV Guide highlight a programme and press ☰.\n"
                + "No guide? ☰ → \"⏱ Record at a set time\".");
        root.addView(emptyText);

        list = new RecyclerView(this, null);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // No item animator, so no change animation runs when rows refresh in place.
        list.setItemAnimator(null);
        // With clipping off, rows scroll into the 24dp bottom padding instead of being cut off at
        // it.
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, (int)((float)24 * dp));
        // -1 is MATCH_PARENT for both width and height.
        root.addView(list, new LinearLayout.LayoutParams(-1, -1));

        setContentView(root);
    }

    public final void showMessage(String text) {
        // Example: a message set at time t survives reloads until t + 6000 ms; the first reload
        // after that restores the default line.
        statusUntil = System.currentTimeMillis() + 6000;
        statusText.setText(text);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The observer list is static, so duplicates are avoided here, and the entry is removed on
        // pause so the list does not hold a paused screen.
        if (!RecordService.observers.contains(this))
            RecordService.observers.add(this);
        // Posted, not run, so the first refresh happens after onResume returns.
        handler.post(refreshTask);
        list.postDelayed(new ActionRunnable(this, 17), 150);
    }

    @Override
    public final void onPause() {
        super.onPause();
        RecordService.observers.remove(this);
        // Removed so the refresh loop stops while the screen is hidden.
        handler.removeCallbacks(refreshTask);
    }

    public final RefreshTask refreshTask = new RefreshTask(this, 7);

    @Override
    public final void onResult(RecordingInfo recording) {
        // Any callback reloads the whole list; the argument is not used.
        reloadItems();
    }

    // Keep the focused line when the list reloads.
    public final void reload() {
        int focus = 0;
        View focused = list.getFocusedChild();
        if (focused != null) {
            // getChildAdapterPosition returns -1 for a row no longer bound to the adapter; that is
            // clamped to 0.
            focus = Math.max(0, list.getChildAdapterPosition(focused));
        }
        reloadItems();
        if (items.isEmpty())
            return;
        // Clamped after the reload: focus 5 with 3 rows left becomes 2.
        focus = Math.min(focus, items.size() - 1);
        list.scrollToPosition(focus);
        // Delayed 100 ms so the row scrolled to exists before focus is requested.
        list.postDelayed(new app.ui.ActionRunnable(focus, 2, this), 100);
    }

    public final void reloadItems() {
        // The default status line is written only when no transient message is being held.
        if (System.currentTimeMillis() > statusUntil) {
            String status = "OK on a recording: play or delete      ·      Saving to: ";
            File dir = RecordingManager.getRecordingsDir(this);
            long free = 0;
            try {
                // If StatFs fails, free stays 0 and that is what the line reports.
                free = new StatFs(dir.getPath()).getAvailableBytes();
            } catch (Exception e) {
            }
            statusText.setText(status + (RecordingManager.hasExternalStorage(this) ?
                    "USB drive" : "Internal storage (no USB drive found)")
                    + "  ·  " + RecordingManager.formatSize(free) + " free");
        }
        int oldSize = items.size();
        items.clear();
        ArrayList<RecordingInfo> sortableItems = RecordingManager.loadRecordings(this);
        Collections.sort(sortableItems, new RankComparator(14));
        items.addAll(sortableItems);
        // Only the count is compared: a same-size list with different recordings is still
        // refreshed row by row with the "refresh" payload, while any change in size resets the
        // adapter.
        if (oldSize == items.size()) {
            // Same number of recordings: refresh the rows in place.
            adapter.notifyItemRangeChanged(0, items.size(), "refresh");
        } else {
            adapter.notifyDataSetChanged();
        }
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // Options for one recording, shown as a dialog list.
    public static void showOptions(RecordingsActivity activity, RecordingInfo info) {
        ArrayList<String> labels = new ArrayList<String>();
        // Runnables are added in step with labels, so index i in labels belongs to index i here;
        // DialogActionClickListener gets the whole list.
        final ArrayList<Runnable> actions = new ArrayList<Runnable>();
        boolean recording = RecordingManager.isActivelyRecording(info);
        boolean scheduled = "scheduled".equals(info.state);
        // Play needs a saved path whose file exists and a recording that is not just scheduled.
        if (!info.filePath.isEmpty() && new File(info.filePath).exists() && !scheduled) {
            labels.add("▶   Play");
            actions.add(new RecordingActionTask(activity, info, 2));
        }
        if (recording) {
            labels.add("■   Stop and keep it");
            actions.add(new RecordingActionTask(activity, info, 3));
            labels.add("✗   Stop and delete it");
            actions.add(new RecordingActionTask(activity, info, 4));
        } else if (scheduled) {
            labels.add("⏰   Keep it");
            // "Keep it" maps to a RecordingsStub rather than a recording task.
            actions.add(new RecordingsStub());
            labels.add("✗   Cancel this recording");
            actions.add(new RecordingActionTask(activity, info, 5));
        } else {
            labels.add("✗   Delete");
            actions.add(new RecordingActionTask(activity, info, 6));
            // With more than one finished recording, offer to delete them all.
            ArrayList<RecordingInfo> finished = new ArrayList<RecordingInfo>();
            ArrayList<RecordingInfo> clicked = RecordingManager.loadRecordings(activity);
            Collections.sort(clicked, new RankComparator(14));
            // Finished means neither scheduled nor actively recording. The recording whose options
            // are shown is counted too, e.g. three finished ones offer "Delete all finished (3)".
            for (RecordingInfo r : clicked)
                if (!"scheduled".equals(r.state) && !RecordingManager.isActivelyRecording(r))
                    finished.add(r);
            if (finished.size() > 1) {
                labels.add("✗   Delete all finished  (" + finished.size() + ")");
                actions.add(new RecordingBulkTask(activity, finished, 1));
            }
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(info.recordingTitle)
                .setItems(labels.toArray(new String[0]), new DialogActionClickListener(1, actions))
                .show();
    }

    public final void confirm(String title, String message, final Runnable action) {
        // Buttons exist only after show(), so focus moves to Keep then, and a remote's OK keeps
        // the recording unless Delete is chosen. Keep has no listener and only closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title).setMessage(message)
                .setPositiveButton("Delete", new DialogClickListener(action, 4))
                .setNegativeButton("Keep", null)
                .show().getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }

}
