/*
 * Builds a dialog that lists a group's items so the user can hide them or move them up and down.
 * Both choices are saved per group, in the active provider's preferences, after every change.
 * order and hidden hold what the adapter shows. dragIndex switches between browsing and moving,
 * which changes the status hints. DialogKeyListener handles keys, and the runnable passed in runs
 * when the dialog is dismissed.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class FilterDialogHolder {
    public final Activity activity;
    public final RecyclerView list;
    public final TextView statusView;
    public final Dialog dialog;
    public final String groupKey;
    public final String groupName;

    public final ActivityListAdapter adapter = new ActivityListAdapter(this, 1);

    public final ArrayList order;

    public final HashSet hidden;
    public final Set excludedNames;
    /**
     * -1 means no item is picked up. Otherwise it is the picked-up item's current position in
     * order.
     */
    public int dragIndex = -1;

    public FilterDialogHolder(Activity activity, String groupKey, String groupName, ArrayList names, Set excludedNames, Runnable onDismiss) {
        this.activity = activity;
        this.groupKey = groupKey;
        this.groupName = groupName;
        this.excludedNames = excludedNames;
        this.order = ProviderStore.sortByOrder(activity, groupKey, names);
        this.hidden = ProviderStore.getHiddenSet(activity, groupKey);
        // Drops stored hidden entries that are no longer in the list, so the shown count stays
        // between 0 and order.size().
        this.hidden.retainAll(this.order);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        int px = toPx(20);
        linearLayout.setPadding(px, px, px, toPx(12));
        linearLayout.setBackgroundColor(-233564127);
        TextView textView = new TextView(activity);
        textView.setText("Hide & reorder ".concat(groupName));
        textView.setTextColor(-1);
        textView.setTextSize(2, 20.0f);
        linearLayout.addView(textView);
        this.statusView = new TextView(activity);
        this.statusView.setTextColor(-4669236);
        this.statusView.setTextSize(2, 13.0f);
        this.statusView.setPadding(0, toPx(6), 0, toPx(12));
        linearLayout.addView(this.statusView);
        this.list = new RecyclerView(activity, null);
        this.list.setLayoutManager(new LinearLayoutManager(activity, 1, false));
        this.list.setItemAnimator(null);
        this.list.setAdapter(this.adapter);
        linearLayout.addView(this.list, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        updateStatus();
        this.dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        this.dialog.requestWindowFeature(1);
        this.dialog.setContentView(linearLayout);
        this.dialog.setOnDismissListener(new DismissListener(onDismiss, 0));
        this.dialog.setOnKeyListener(new DialogKeyListener(this, 0));
    }

    public final int toPx(int i) {
        return Math.round(this.activity.getResources().getDisplayMetrics().density * i);
    }

    /**
     * Out-of-range positions are ignored. Focus is posted so that it runs after the list has
     * handled the scroll.
     */
    public final void scrollToItem(int i) {
        if (i < 0 || i >= this.adapter.getItemCount()) {
            return;
        }
        this.list.scrollToPosition(i);
        this.list.post(new FocusTask(this, i, 0));
    }

    /**
     * Moves the picked-up item by step positions. With dragIndex 2 and step = -1, it goes to
     * position 1.
     * A move past either end is ignored, the new order is saved at once, and only the two affected
     * rows are redrawn.
     */
    public final void moveItem(int step) {
        int from = this.dragIndex;
        int to = from + step;
        if (to < 0 || to >= this.order.size()) {
            return;
        }
        ArrayList arrayList = this.order;
        arrayList.add(to, (String) arrayList.remove(this.dragIndex));
        this.dragIndex = to;
        savePrefs();
        this.adapter.notifyItemRangeChanged(from, 1, null);
        this.adapter.notifyItemRangeChanged(to, 1, null);
        scrollToItem(to);
    }

    /**
     * The keys are "order_" and "hidden_" followed by groupKey.
     */
    public final void savePrefs() {
        ProviderStore.getActiveProviderPrefs(this.activity).edit().putString("order_" + this.groupKey, new JSONArray(this.order).toString()).apply();
        ProviderStore.getActiveProviderPrefs(this.activity).edit().putString("hidden_" + this.groupKey, new JSONArray(this.hidden).toString()).apply();
        updateStatus();
    }

    public final void updateStatus() {
        // The count line belongs to the browsing text only. Ten items with 3 hidden show "7 of 10
        // shown".
        this.statusView.setText(this.dragIndex >= 0 ? "▲ ▼  move   ·   OK  put it here" : "OK  show / hide   ·   ▶  pick up to move   ·   BACK  done\n" + (this.order.size() - this.hidden.size()) + " of " + this.order.size() + " shown");
    }
}
