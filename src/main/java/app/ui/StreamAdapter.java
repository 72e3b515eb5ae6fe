/*
 * Feeds one of two StreamingActivity lists into a list view, selected by mode: mode 0 shows
 * libraryResults as title rows, and any other mode shows appResults as channel rows. a reports the
 * size of the chosen list. g inflates the matching row layout and attaches click and key handlers
 * that hold the new view holder, and e binds the item at a position. Binding a channel row builds
 * a details line, splits availability entries into streaming and rent-or-buy groups, and loads or
 * clears the poster.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.kj.glassiptv.StreamingActivity;

public final class StreamAdapter extends A0.I {
    /**
     * Fixed at construction; a, e and g must agree on it, because e casts the holder that g
     * created for the same mode.
     */
    public final int mode;
    public final StreamingActivity activity;

    public StreamAdapter(StreamingActivity streamingActivity, int mode) {
        super();
        this.mode = mode;
        this.activity = streamingActivity;
    }

    @Override
    public final int a() {
        switch (this.mode) {
            case 0:
                return this.activity.libraryResults.size();
            default:
                return this.activity.appResults.size();
        }
    }

    @Override
    public final void e(A0.f0_2 holder, int position) {
        switch (this.mode) {
            case 0:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                KeyValue item = (KeyValue) this.activity.libraryResults.get(position);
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
                channelViewHolder.subtitleView.setText(item2.c);
                // b picks the kind word; d is prefixed and f appended only when non-empty. For
                // example, d "X" and f "Y" give "X  ·  Series  ·  Y".
                String details = item2.b ? "Series" : "Movie";
                if (!item2.d.isEmpty()) {
                    details = item2.d + "  ·  " + details;
                }
                if (!item2.f.isEmpty()) {
                    details = details + "  ·  " + item2.f;
                }
                channelViewHolder.titleView.setText(details);
                StringBuilder streamingApps = new StringBuilder();
                StringBuilder rentOrBuy = new StringBuilder();
                for (Object entry : item2.g) {
                    SyncStatus syncStatus = (SyncStatus) entry;
                    // Entries with e set are starred and labelled with the provider name in
                    // all-providers mode, otherwise "Your IPTV". Other entries use the shortened a
                    // text, plus a check mark when d is set.
                    String label = syncStatus.e != null ? "★ " + (AppHelpers.isAllProvidersMode(streamingActivity) ? AppHelpers.getProviderName(streamingActivity, AppHelpers.getProviderId(syncStatus.e.b)) : "Your IPTV") : StreamingActivity.shortenProviderNames(syncStatus.a) + (syncStatus.d != null ? " ✓" : "");
                    // Only entries whose b is exactly "Rent" or "Buy" go to the second group;
                    // everything else, including a null b, counts as streaming.
                    StringBuilder target = (("Rent".equals(syncStatus.b) || "Buy".equals(syncStatus.b)) ? rentOrBuy : streamingApps);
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
                boolean noPoster = item2.e.isEmpty();
                ImageView imageView = channelViewHolder.icon;
                // Rows are reused, so a row without a poster must have its image reset; otherwise
                // the previous item's picture would remain.
                if (noPoster) {
                    RequestManager requestManager = Glide.with(streamingActivity.getApplicationContext());
                    requestManager.l(new com.bumptech.glide.k_2(imageView));
                    imageView.setImageDrawable(null);
                    return;
                }
                // A non-empty poster path is loaded through ImageLoader at size "w342" into the
                // row's icon.
                ImageLoader.loadImage(Glide.with(streamingActivity.getApplicationContext()), item2.e, "w342", imageView);
                return;
        }
    }

    @Override
    public final A0.f0_2 g(ViewGroup parent, int viewType) {
        switch (this.mode) {
            case 0:
                View inflate = this.activity.getLayoutInflater().inflate(2131492885, parent, false);
                TitleViewHolder viewHolder = new TitleViewHolder(inflate);
                // The listeners hold this row's own holder, so a click acts on whatever item e
                // bound to it last.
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
