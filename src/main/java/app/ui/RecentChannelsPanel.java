/*
 * Builds and owns an overlay pinned to the bottom of the activity: a title above a horizontal
 * RecyclerView of channel cards. The panel supplies the activity, density and toPx that
 * RecentChannelHolder uses to build its cards. The overlay starts hidden, and hide cancels any
 * queued hideTask before hiding it again.
 */
package app.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.ActionRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Floating row of recently watched channels at the bottom of the screen. */
public final class RecentChannelsPanel {
    public final Activity activity;
    public final ChannelRepository owner;
    /**
     * Stored as a raw Consumer, although the constructor only accepts a PlayerItemConsumer.
     */
    public final Consumer onSelect;
    public final LinearLayout container;
    public final RecyclerView recyclerView;
    public final float density;
    public final ActivityListAdapter adapter = new ActivityListAdapter(this, 2);
    public final ActionRunnable hideTask = new ActionRunnable(this, 14);
    /**
     * Starts as an empty list; nothing in this class fills it.
     */
    public List items = new ArrayList();

    public RecentChannelsPanel(Activity activity, ChannelRepository owner, PlayerItemConsumer onSelect) {
        this.activity = activity;
        this.owner = owner;
        this.onSelect = onSelect;
        // Density is read once here. Every later toPx call uses this value.
        density = activity.getResources().getDisplayMetrics().density;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(toPx(32), toPx(14), toPx(32), toPx(18));

        TextView title = new TextView(activity);
        title.setText("Recent channels");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18f);
        title.setShadowLayer(6f, 0, 0, 0xFF000000);
        title.setPadding(toPx(8), 0, 0, toPx(8));
        container.addView(title);

        recyclerView = new RecyclerView(activity, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        // Setting the item animator to null turns off change animations for the row.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // 138 dp holds a 132 dp card plus its 3 dp top and bottom margins.
        container.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(138)));

        container.setVisibility(View.GONE);
        // Attached over the existing content, full width and wrapping its height, aligned to the
        // bottom edge.
        activity.addContentView(container, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    /**
     * Converts dp to whole pixels. For example, 10 dp at density 2.0 gives 20 px, and 10 dp at 1.5
     * gives 15 px.
     */
    public final int toPx(float f) {
        return Math.round(f * density);
    }

    public final void hide() {
        // Removing the queued hideTask first means a later run of it cannot act after this call.
        container.removeCallbacks(hideTask);
        container.setVisibility(View.GONE);
    }
}
