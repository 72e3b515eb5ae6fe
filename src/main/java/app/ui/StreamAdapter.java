/*
 * Feeds one of two StreamingActivity lists into a list view, selected by mode: mode 0 shows
 * libraryResults as title rows, and any other mode shows appResults as channel rows. getItemCount
 * reports the size of the chosen list. onCreateViewHolder inflates the matching row layout and
 * attaches click and key handlers that hold the new view holder, and onBindViewHolder binds the
 * item at a position. Binding a channel row builds
 * a details line, splits availability entries into streaming and rent-or-buy groups, and loads or
 * clears the poster.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.kj.glassiptv.StreamingActivity;

public final class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fixed at construction; the three overrides must agree on it, because onBindViewHolder casts
     * the holder that onCreateViewHolder created for the same mode.
     */
    public final int mode;
    public final StreamingActivity activity;

    public StreamAdapter(StreamingActivity streamingActivity, int mode) {
        super();
        this.mode = mode;
        this.activity = streamingActivity;
    }

    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
                return this.activity.libraryResults.size();
            default:
                return this.activity.appResults.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.mode) {
            case 0:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                TagEntry item = (TagEntry) this.activity.libraryResults.get(position);
                titleViewHolder.item = item;
                titleViewHolder.titleView.setText(item.value);
                // Mode 0 rows always show a play marker as their subtitle.
                titleViewHolder.subtitleView.setText("▶");
                return;
            default:
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
                StreamingActivity streamingActivity = this.activity;
                ChannelGroup item2 = (ChannelGroup) streamingActivity.appResults.get(position);
                channelViewHolder.item = item2;
                channelViewHolder.subtitleView.setText(item2.title);
                // tv picks the kind word; year is prefixed and overview appended only when
                // non-empty. For example, year "X" and overview "Y" give "X  ·  Series  ·  Y".
                String details = item2.tv ? "Series" : "Movie";
                if (!item2.year.isEmpty()) {
                    details = item2.year + "  ·  " + details;
                }
                if (!item2.overview.isEmpty()) {
                    details = details + "  ·  " + item2.overview;
                }
                channelViewHolder.titleView.setText(details);
                StringBuilder streamingApps = new StringBuilder();
                StringBuilder rentOrBuy = new StringBuilder();
                for (Object entry : item2.providers) {
                    SyncStatus syncStatus = (SyncStatus) entry;
                    // Entries with an IPTV item are starred and labelled with the provider name in
                    // all-providers mode, otherwise "Your IPTV". Other entries use the shortened
                    // name, plus a check mark when an installed app opens them.
                    String label = syncStatus.item != null ? "★ " + (ProviderStore.isAllProvidersMode(streamingActivity) ? ProviderStore.getProviderName(streamingActivity, ProviderStore.getProviderId(syncStatus.item.id)) : "Your IPTV") : StreamingActivity.shortenProviderName(syncStatus.name) + (syncStatus.app != null ? " ✓" : "");
                    // Only entries whose offer is exactly "Rent" or "Buy" go to the second group;
                    // everything else, including a null offer, counts as streaming.
                    StringBuilder target = (("Rent".equals(syncStatus.offer) || "Buy".equals(syncStatus.offer)) ? rentOrBuy : streamingApps);
                    if (target.length() > 0) {
                        target.append("  ·  ");
                    }
                    target.append(label);
                }
                String availability;
                // When both groups are empty the row says no service. Otherwise each non-empty
                // group gets its own prefix, and a newline separates the two.
                if (streamingApps.length() == 0 && rentOrBuy.length() == 0) {
                    availability = "Not on any streaming service here right now";
                } else {
                    availability = "";
                    if (streamingApps.length() > 0) {
                        availability = "▶  " + ((Object) streamingApps);
                    }
                    if (rentOrBuy.length() > 0) {
                        availability = availability + (availability.isEmpty() ? "" : "\n") + "Rent / buy:  " + ((Object) rentOrBuy);
                    }
                }
                channelViewHolder.badgeView.setText(availability);
                boolean noPoster = item2.posterUrl.isEmpty();
                ImageView imageView = channelViewHolder.icon;
                // Rows are reused, so a row without a poster must have its image reset; otherwise
                // the previous item's picture would remain.
                if (noPoster) {
                    RequestManager requestManager = Glide.with(streamingActivity.getApplicationContext());
                    requestManager.clear(imageView);
                    imageView.setImageDrawable(null);
                    return;
                }
                // A non-empty poster path is loaded through TmdbImageLoader at size "w342" into the
                // row's icon.
                TmdbImageLoader.loadImage(Glide.with(streamingActivity.getApplicationContext()), item2.posterUrl, "w342", imageView);
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (this.mode) {
            case 0:
                View inflate = this.activity.getLayoutInflater().inflate(2131492885, parent, false);
                TitleViewHolder viewHolder = new TitleViewHolder(inflate);
                // The listeners hold this row's own holder, so a click acts on whatever item
                // onBindViewHolder bound to it last.
                inflate.setOnClickListener(new ClickHandler2(this, viewHolder, 10));
                inflate.setOnKeyListener(new KeyHandler(this, viewHolder, 7));
                return viewHolder;
            default:
                View inflate2 = this.activity.getLayoutInflater().inflate(2131492888, parent, false);
                ChannelViewHolder viewHolder2 = new ChannelViewHolder(inflate2);
                inflate2.setOnClickListener(new ClickHandler2(this, viewHolder2, 11));
                inflate2.setOnKeyListener(new KeyHandler(this, viewHolder2, 8));
                return viewHolder2;
        }
    }
}
