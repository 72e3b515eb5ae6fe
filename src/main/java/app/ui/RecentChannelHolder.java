/*
 * Builds one card in code for the horizontal recent-channels row: a thumbnail, a two-line title
 * and a one-line subtitle. All sizes are in dp, converted through the owning panel's toPx. The
 * holder exposes these views and a channel field so the adapter can fill them.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

/** One card: thumbnail, two-line title and a subtitle line. */
public final class RecentChannelHolder extends RecyclerView.ViewHolder {
    /**
     * Starts as null; the constructor does not set it.
     */
    public ChannelInfo channel;
    /**
     * Every size and Context lookup casts adapter.source to RecentChannelsPanel, so any other
     * source throws ClassCastException.
     */
    public final ActivityListAdapter adapter;
    public final ImageView thumbnail;
    public final TextView titleView;
    public final TextView subtitleView;

    public RecentChannelHolder(ActivityListAdapter menu, LinearLayout layout) {
        super(layout);
        adapter = menu;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundResource(R.drawable.card_bg);
        layout.setFocusable(true);
        layout.setClickable(true);
        // At density 2.0 this gives 20 px padding on the left, top and right and 16 px at the
        // bottom.
        layout.setPadding(((RecentChannelsPanel) adapter.source).toPx(10), ((RecentChannelsPanel) adapter.source).toPx(10), ((RecentChannelsPanel) adapter.source).toPx(10), ((RecentChannelsPanel) adapter.source).toPx(8));
        // The card is 168×132 dp. Adding the 3 dp top and bottom margins gives 138 dp, the panel's
        // row height.
        ViewGroup.MarginLayoutParams cardParams = new RecyclerView.LayoutParams(((RecentChannelsPanel) adapter.source).toPx(168), ((RecentChannelsPanel) adapter.source).toPx(132));
        cardParams.setMargins(((RecentChannelsPanel) adapter.source).toPx(5), ((RecentChannelsPanel) adapter.source).toPx(3), ((RecentChannelsPanel) adapter.source).toPx(5), ((RecentChannelsPanel) adapter.source).toPx(3));
        layout.setLayoutParams(cardParams);

        thumbnail = new ImageView(((RecentChannelsPanel) adapter.source).activity);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(thumbnail, new LinearLayout.LayoutParams(((RecentChannelsPanel) adapter.source).toPx(96), ((RecentChannelsPanel) adapter.source).toPx(42)));

        titleView = createTextView(layout, 14, 0xFFFFFFFF, ((RecentChannelsPanel) adapter.source).toPx(5));
        // Overrides the single-line setting from createTextView so long titles wrap onto exactly
        // two lines.
        titleView.setSingleLine(false);
        titleView.setLines(2);
        subtitleView = createTextView(layout, 12, 0xFFE0E4EA, ((RecentChannelsPanel) adapter.source).toPx(2));
        // The whole card is the click target, and the handler receives this holder.
        layout.setOnClickListener(new ClickHandler(this, 0));
    }

    /**
     * Size is in sp. Width matches the card, height wraps the text, and margin is already in
     * pixels. The text is one centred, end-ellipsized line with a black shadow, appended below the
     * views added so far.
     */
    public final TextView createTextView(LinearLayout layout, int size, int color, int margin) {
        TextView textView = new TextView(((RecentChannelsPanel) adapter.source).activity);
        textView.setTextSize(size);
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        textView.setShadowLayer(5, 0, 0, 0xFF000000);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
        textParams.topMargin = margin;
        layout.addView(textView, textParams);
        return textView;
    }
}
