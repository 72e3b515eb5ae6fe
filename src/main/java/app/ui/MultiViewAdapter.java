/*
 * Serves two lists for MultiViewActivity from one class: mode 0 shows the activity's groups, and
 * any other mode shows its channels. Counting, binding and row creation all switch on the same
 * mode and read the activity's groups, channels, groupIndex and channelRepository directly, so the
 * activity must update those lists before asking for a redraw.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.kj.glassiptv.MultiViewActivity;
import com.kj.glassiptv.R;

// MultiViewActivity
public final class MultiViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final int mode;
    public final MultiViewActivity activity;

    public MultiViewAdapter(MultiViewActivity a, int mode) {
        this.mode = mode;
        this.activity = a;
    }

    /**
     * The size comes straight from the activity's list, so it follows any change to groups or
     * channels.
     */
    @Override
    public final int getItemCount() {
        switch (mode) {
            case 0:
                return activity.groups.size();
            default:
                return activity.channels.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (mode) {
            case 0: {
                CategoryViewHolder2 categoryHolder = (CategoryViewHolder2) holder;
                MultiViewActivity activity = this.activity;
                // The channel count is recomputed at every bind by asking the repository for the
                // group's channels; the row at groupIndex is marked activated.
                String group = (String) activity.groups.get(position);
                categoryHolder.title.setText(group);
                categoryHolder.count.setText(String.valueOf(activity.channelRepository.channelsInGroup(group).size()));
                categoryHolder.itemView.setActivated(position == activity.groupIndex);
                return;
            }
            default: {
                ChannelViewHolder2 channelHolder = (ChannelViewHolder2) holder;
                MultiViewActivity activity = this.activity;
                ChannelInfo channel = (ChannelInfo) activity.channels.get(position);
                // The channel is kept on the holder so it is still known after binding.
                channelHolder.channel = channel;
                // Shows the channel's index, not its number field.
                channelHolder.number.setText(String.valueOf(channel.index));
                channelHolder.name.setText(channel.name);
                // The guide is queried with the time of binding, so the program line changes only
                // when the row is bound again; with no current program the line is hidden.
                var program = activity.channelRepository.guide.currentAt(channel, System.currentTimeMillis());
                channelHolder.program.setText(program == null ? "" : program.rawTitle);
                channelHolder.program.setVisibility(program == null ? View.GONE : View.VISIBLE);

                // With no icon, the image view is handed to the request manager and its drawable
                // is removed, so a reused row does not keep another channel's logo.
                if (channel.icon.isEmpty()) {
                    Glide.with(activity).clear(channelHolder.logo);
                    channelHolder.logo.setImageDrawable(null);
                } else {
                    Glide.with(activity).load(channel.icon).fitCenter().into(channelHolder.logo);
                }
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (mode) {
            case 0:
                // Group rows get a click handler with code 4 and a focus handler with code 2;
                // channel rows get only a click handler with code 5. Each handler receives the
                // adapter and its holder.
                var groupHolder = new CategoryViewHolder2(activity.getLayoutInflater().inflate(R.layout.item_category, parent, false));
                groupHolder.itemView.setOnClickListener(new ClickHandler2(this, groupHolder, 4));
                groupHolder.itemView.setOnFocusChangeListener(new FocusChangeHandler(this, groupHolder, 2));
                return groupHolder;
            default:
                var channelHolder = new ChannelViewHolder2(activity.getLayoutInflater().inflate(R.layout.item_channel_live_compact, parent, false));
                channelHolder.itemView.setOnClickListener(new ClickHandler2(this, channelHolder, 5));
                return channelHolder;
        }
    }
}
