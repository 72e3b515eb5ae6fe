/*
 * The two lists of the player's channel browser, both owned by the PlayerActivity: type 1 shows
 * activity.groupNames, type 0 shows activity.groupChannels. Rows take their listeners from
 * ClickHandler2 (7 channel, 8 group), KeyHandler (4, 5), FocusChangeHandler (3, 4) and
 * LongClickHandler 1. Partial updates come as payloads: "dyn" redraws a channel row's programme,
 * playing marker and star, "sel" the group rows' selection and "count" their channel counts.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.R;

import java.util.List;

/**
 * The type given at construction fixes, for every later call, the data list, the layout, the
 * holder class and the listener codes, so a holder is only ever cast to the class its own type
 * created.
 */
public final class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final PlayerActivity activity;
    public final int type;

    public PlayerAdapter(PlayerActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        // The count is read from the activity's lists on every call rather than copied, so any
        // change to those lists must be followed by a matching notify call on this adapter.
        return type == 1 ? activity.groupNames.size() : activity.groupChannels.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per created view, not on each bind, so a recycled view keeps
        // them; each listener gets the holder, whose bound fields are replaced on every rebind.
        if (type == 1) {
            View view = activity.getLayoutInflater().inflate(R.layout.item_player_group, parent, false);
            ChannelViewHolder5 holder = new ChannelViewHolder5(view);
            view.setOnClickListener(new ClickHandler2(this, holder, 8));
            view.setOnKeyListener(new KeyHandler(this, holder, 5));
            view.setOnFocusChangeListener(new FocusChangeHandler(this, holder, 4));
            return holder;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.item_player_channel, parent, false);
        ChannelViewHolder4 holder = new ChannelViewHolder4(view);
        view.setOnClickListener(new ClickHandler2(this, holder, 7));
        view.setOnKeyListener(new KeyHandler(this, holder, 4));
        view.setOnFocusChangeListener(new FocusChangeHandler(this, holder, 3));
        // Only channel rows take a long click; group rows have none.
        view.setOnLongClickListener(new LongClickHandler(this, holder, 1));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (type == 1) {
            ChannelViewHolder5 group = (ChannelViewHolder5) holder;
            // The name is kept on the holder because a later payload-only bind calls bindSelection
            // and bindCount without a position.
            group.groupName = (String) activity.groupNames.get(position);
            group.title.setText(group.groupName);
            bindSelection(group);
            bindCount(group);
            return;
        }
        ChannelViewHolder4 row = (ChannelViewHolder4) holder;
        ChannelInfo channel = (ChannelInfo) activity.groupChannels.get(position);
        row.currentChannel = channel;
        // An index of zero or below leaves the number column blank.
        row.numberView.setText(channel.index > 0 ? String.valueOf(channel.index) : "");
        activity.loadLogo(row.logoView, channel.icon);
        bindDynamic(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView passes an empty payload list when a full rebind is needed.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // Several payloads can arrive merged, so each is applied in turn. A group row given an
        // unknown payload falls back to a full bind. A channel row redraws its dynamic parts for
        // any payload, but only once a channel has been bound.
        for (Object payload : payloads) {
            if (type == 1) {
                if ("sel".equals(payload)) bindSelection((ChannelViewHolder5) holder);
                else if ("count".equals(payload)) bindCount((ChannelViewHolder5) holder);
                else onBindViewHolder(holder, position);
            } else if (((ChannelViewHolder4) holder).currentChannel != null) {
                bindDynamic((ChannelViewHolder4) holder);
            }
        }
    }

    /** Marks the selected group, or the search entry while a search is open. */
    public void bindSelection(ChannelViewHolder5 group) {
        // During a search, the row is activated only if its name equals this exact string, symbol
        // and two spaces included.
        String selected = activity.searchQuery != null ? "\ud83d\udd0d  Search channels & shows" : activity.selectedGroup;
        group.itemView.setActivated(group.groupName != null && group.groupName.equals(selected));
    }

    /** Channel count of a plain group; the entries that open other screens show none. */
    public void bindCount(ChannelViewHolder5 group) {
        String name = group.groupName;
        // Null names, category entries and names starting with the magnifier or pencil symbol show
        // an empty count; "News" shows the size of its channel list, such as "12".
        boolean command = name == null || PlayerActivity.isCategoryEntry(name) || name.startsWith("\ud83d\udd0d")
                || name.startsWith("\u270e");
        group.count.setText(command ? "" : String.valueOf(activity.channelsInGroup(name).size()));
    }

    /** Name with favourite star and playing marker, and the programme line. */
    public void bindDynamic(ChannelViewHolder4 row) {
        ChannelInfo channel = row.currentChannel;
        // Playing is matched by stream URL, so the same stream listed in two groups is marked in
        // both.
        boolean playing = activity.currentChannel != null && activity.currentChannel.url.equals(channel.url);
        boolean favorite = activity.channelStore.favorites.contains(channel.url);
        row.nameView.setText((playing ? "\u25b6  " : "") + channel.name + (favorite ? "  \u2605" : "")
                + activity.channelSubtitle(channel));
        // A searchCache entry for the URL wins; only without one is the guide asked for the
        // programme airing now.
        TitleKey programme = (TitleKey) activity.searchCache.get(channel.url);
        long now = System.currentTimeMillis();
        if (programme == null) programme = activity.channelStore.guide.currentAt(channel, now);
        // A programme that starts later than now is prefixed with its day label and start time
        // followed by two spaces; one already running shows its title alone, and no programme
        // leaves the line empty.
        row.programView.setText(programme == null ? ""
                : (programme.timestamp > now ? TimeFormat.dayLabel(programme.timestamp) + " "
                        + TimeFormat.formatTime(activity, programme.timestamp) + "  " : "") + programme.rawTitle);
    }
}
