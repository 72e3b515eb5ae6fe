/*
 * Adapts four data sources to list rows. The type decides which source is used: 0 for
 * DetailsActivity episodes, 1 for the FilterDialogHolder order, 2 for RecentChannelsPanel items,
 * and any other value for RecordingsActivity recordings. getItemCount() returns the row count,
 * onCreateViewHolder() inflates or builds the holder and attaches click and key handlers, and
 * onBindViewHolder() fills a holder for one
 * position. All three methods cast source the same way, so the type and the source object must
 * match.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.R;
import com.kj.glassiptv.RecordingsActivity;

/** Shared list adapter for episode rows, the channel order list, the recent channels panel and recordings. */
public final class ActivityListAdapter extends RecyclerView.Adapter {

    /**
     * The type is fixed here and must stay consistent with the class of source, or every cast in
     * getItemCount, onBindViewHolder and onCreateViewHolder fails.
     */
    public ActivityListAdapter(final Object source, final int type) {
        this.type = type;
        this.source = source;
    }

    @Override
    public int getItemCount() {
        switch (type) {
            case 0:
                return ((DetailsActivity) source).currentEpisodes.size();
            case 1:
                // One extra row is added after the channels for the reset entry. For example, 5
                // channels give 6 rows.
                return ((FilterDialogHolder) source).order.size() + 1;
            case 2:
                return ((RecentChannelsPanel) source).items.size();
            default:
                return ((RecordingsActivity) source).items.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (type) {
            case 1: {
                final TitleViewHolder2 title = (TitleViewHolder2) holder;
                FilterDialogHolder dialog = (FilterDialogHolder) source;
                final int itemCount = dialog.order.size();
                final View itemView = title.itemView;
                final TextView subtitleView = title.subtitleView;
                final TextView titleView = title.titleView;
                // The position equals order.size() only for the extra row that a() added. With 5
                // channels, position 5 lands here.
                if (position >= itemCount) {
                    // Last row
                    titleView.setText(ALL_CHANNELS_LABEL);
                    // The subtitle, alpha and activated state are reset explicitly because a
                    // reused holder may still carry a dimmed or activated look from a channel row.
                    subtitleView.setText("");
                    itemView.setAlpha(1.0f);
                    itemView.setActivated(false);
                } else {
                    final String channelName = (String) dialog.order.get(position);
                    final boolean hidden = dialog.hidden.contains(channelName);
                    // The row currently being moved gets the arrow prefix and the activated state.
                    final boolean dragIndex = position == dialog.dragIndex;
                    String text = "";
                    if (dragIndex) {
                        text = MOVING_LABEL;
                    }
                    titleView.setText(text + channelName);
                    // The subtitle follows a fixed priority: moving, then hidden, then
                    // excludedNames shown as "always shown", then plain "shown".
                    if (dragIndex) {
                        text = "moving";
                    } else if (hidden) {
                        text = "hidden";
                    } else if (dialog.excludedNames.contains(channelName)) {
                        text = "always shown";
                    } else {
                        text = "shown";
                    }
                    subtitleView.setText(text);
                    // Hidden channels are dimmed to 0.45, except while they are being dragged, so
                    // the moving row stays fully visible.
                    itemView.setAlpha((hidden && !dragIndex) ? 0.45f : 1.0f);
                    itemView.setActivated(dragIndex);
                }
                return;
            }
            default: {
                ItemViewHolder item = (ItemViewHolder) holder;
                RecordingsActivity activity = (RecordingsActivity) source;
                final RecordingInfo recording = (RecordingInfo) activity.items.get(position);
                item.item = recording;
                // glyph of recording state
                final String state = recording.state;
                String icon = "";
                // Only three states have their own glyph. "failed" and any unrecognised state fall
                // into the default cross glyph.
                switch (state) {
                    case "done":
                        icon = PLAY_LABEL;
                        break;
                    case "recording":
                        icon = RECORDING_LABEL;
                        break;
                    case "scheduled":
                        icon = ALARM_LABEL;
                        break;
                    default:
                        icon = FAILED_LABEL;
                        break;
                }
                final String titleText = icon + recording.recordingTitle;

                final TextView titleView = item.titleView;
                titleView.setText(titleText);
                final boolean recording_inline = "recording".equals(recording.state);
                // Rows that are actively recording get a red title. All others are white, which
                // overwrites any colour left on a reused holder.
                titleView.setTextColor(recording_inline ? 0xFFFF6B6B : 0xFFFFFFFF);

                // The subtitle reads channel, separator, day label, a space, then the time range.
                // Size and note are appended below.
                String subtitleString =   recording.channelLabel
                    + DOT_LABEL
                    + TimeFormat.dayLabel(recording.startTime)
                    + " " + TimeFormat.formatRange(activity, recording.startTime, recording.endTime);

                // The size is appended only once something has been written. Zero bytes add
                // nothing.
                if (recording.bytesWritten > 0) {
                    subtitleString += (DOT_LABEL + RecordingManager.formatSize(recording.bytesWritten));
                }

                // A failed recording always shows its note with a "failed:" prefix, even when the
                // note is empty. Other states add the note only when it is non-empty.
                if ("failed".equals(recording.state)) {
                    subtitleString += (DOT_LABEL + "failed: " + recording.note);
                } else if (!recording.note.isEmpty()) {
                    subtitleString += (DOT_LABEL + recording.note);
                }

                final TextView subtitleView = item.subtitleView;
                subtitleView.setText(subtitleString);
                final ProgressBar progressBar = item.progressBar;
                // 8 is View.GONE and 0 is View.VISIBLE, so the bar is hidden unless the recording
                // is active.
                int visible = 8;
                if (recording_inline) {
                    final long progress = System.currentTimeMillis();
                    visible = 0;
                    // The window starts one minute before the scheduled start and ends at the
                    // padded end. Progress is in permille of that window, clamped to 0 to 1000,
                    // and the divisor is at least 1 so an empty window does not divide by zero.
                    // For example, with start 0, end 100000 and now 25000, the result is 250.
                    final long start = recording.startTime - 60000;
                    final long end = recording.getEndWithPadding();
                    // progress of recording, time - start / range
                    final int permille = (int) Math.max(0L,Math.min(1000L,(progress - start) * 1000L / Math.max(1L, end - start)));
                    int i = permille;
                    progressBar.setProgress(i);
                }
                progressBar.setVisibility(visible);
                return;
            }
            case 2: {
                RecentChannelHolder item2 = (RecentChannelHolder) holder;
                item2.channel = (ChannelInfo) ((RecentChannelsPanel) source).items.get(position);
                final ChannelInfo channel = item2.channel;
                item2.subtitleView.setText(channel.name);
                TitleKey key = ((RecentChannelsPanel) source).owner.guide.currentAt(channel, System.currentTimeMillis());
                // The title shows the programme airing now. When the EPG has no programme for the
                // channel, it shows the channel's index number instead.
                item2.titleView.setText(key == null ? String.valueOf(channel.index) : key.rawTitle);

                // With no icon, any pending image load is cleared and the drawable is set to null,
                // so a reused row does not keep the previous channel's picture.
                if (channel.icon.isEmpty()) {
                    // no image (icon)
                    com.bumptech.glide.Glide
                        .with(((RecentChannelsPanel) source).activity)
                        .clear(item2.thumbnail);
                    item2.thumbnail.setImageDrawable(null);
                } else {
                    // image
                    com.bumptech.glide.Glide
                        .with(((RecentChannelsPanel) source).activity)
                        .load(channel.icon)
                        .fitCenter()
                        .into(item2.thumbnail);
                }
                return;
            }
            case 0: {
                ChannelViewHolder3 item = (ChannelViewHolder3) holder;
                DetailsActivity activity = (DetailsActivity) source;
                final ChannelRow channelRow = (ChannelRow) activity.currentEpisodes.get(position);
                item.item = channelRow;
                // For example, position 3 with subtitle "Pilot" gives "E3   Pilot".
                String title = "E" + channelRow.position;
                if (!channelRow.subtitle.isEmpty()) title += "   " + channelRow.subtitle;
                item.titleView.setText(title);

                long length = channelRow.timestamp;
                // The value is divided by 60 and labelled in minutes, so 2700 gives "45 min". Zero
                // or negative values leave the text empty.
                String subtitle = (length > 0 ? (length / 60 + " min") : "");

                // Duration, then the resume point or the watched mark, then the badge
                boolean watched = ProviderStore.isWatched(activity, "e" + channelRow.label);
                long resume = ProviderStore.getResumePosition(activity, "e" + channelRow.label);

                // A resume point takes priority over the watched mark. The separator is added only
                // when text already precedes it, so the subtitle never starts with a dot.
                if (resume > 0) {
                    subtitle += (subtitle.isEmpty() ? "" : DOT_LABEL)
                        + "stopped at "
                        + ProviderStore.formatDuration(resume);
                } else if (watched) {
                    subtitle += (subtitle.isEmpty() ? "" : DOT_LABEL)
                        + WATCHED_LABEL;
                }
                if (!channelRow.badge.isEmpty()) {
                    subtitle += ((subtitle.isEmpty() ? "" : DOT_LABEL)
                        + channelRow.badge);
                }
                item.subtitleView.setText(subtitle);
                final int percent = ProviderStore.getProgressPercent(activity, "e" + channelRow.label);
                final ProgressBar progress = item.progressBar;
                // The bar is visible only for a positive percent, so unstarted episodes show no
                // bar.
                progress.setVisibility(percent > 0 ? 0 : 8);
                progress.setProgress(percent);
                return;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(type) {
            case 1: {
                FilterDialogHolder activity = (FilterDialogHolder) source;
                final View inflate = activity.activity.getLayoutInflater().inflate(
                        R.layout.channel_order_row, parent, false);
                final TitleViewHolder2 h = new TitleViewHolder2(inflate);
                inflate.setOnKeyListener(new KeyHandler(this, h, 1));
                return h;
            }
            default: {
                RecordingsActivity activity = (RecordingsActivity) source;
                final View inflate = activity.getLayoutInflater().inflate(
                        R.layout.list_row, parent, false);
                final ItemViewHolder h = new ItemViewHolder(inflate);
                inflate.setOnClickListener(new ClickHandler2(this, h, 9));
                inflate.setOnKeyListener(new KeyHandler(this, h, 6));
                return h;
            }
            case 2:
                return new RecentChannelHolder(this, new LinearLayout(((RecentChannelsPanel) source).activity));
            case 0: {
                DetailsActivity activity = (DetailsActivity) source;
                final View inflate = activity.getLayoutInflater().inflate(
                    R.layout.list_row, parent, false);
                final ChannelViewHolder3 h = new ChannelViewHolder3(inflate);
                inflate.setOnClickListener(new ClickHandler2(this, h, 0));
                inflate.setOnKeyListener(new KeyHandler(this, h, 0));
                return h;
            }
        }
    }

    public final int type;
    public final Object source;
    /**
     * This separator sits between subtitle parts in every row type.
     */
    private static final String DOT_LABEL = "   ·   ";
    private static final String ALARM_LABEL = "⏰  ";
    private static final String RECORDING_LABEL = "●  REC  ";
    private static final String FAILED_LABEL = "✗  ";
    private static final String PLAY_LABEL = "▶  ";
    private static final String WATCHED_LABEL = "✓ watched";
    private static final String ALL_CHANNELS_LABEL = "↺   Original order, show all";
    private static final String MOVING_LABEL = "⇅   ";
}
