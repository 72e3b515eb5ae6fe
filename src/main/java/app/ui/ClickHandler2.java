/*
 * Routes clicks from many list rows and buttons through one listener. The action code chosen at
 * construction picks a branch, and target and arg are cast to the adapter, holder, activity or
 * Runnable that branch expects. Most branches read the item bound to the clicked holder, do
 * nothing when it is null, and hand off to the owning activity to play, open or show options. Two
 * branches build UI directly: a choice dialog listing where a title can be watched, and a saved
 * search that is checked for duplicates before it is stored with its current program matches.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.MultiViewActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.RecordingsActivity;
import com.kj.glassiptv.StreamingActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClickHandler2 implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; values 0 to 12 have their own case, and any other value runs
     * the saved-search branch.
     */
    public final int action;
    /**
     * The runtime types of arg and target must match the chosen action, or the casts in onClick
     * throw ClassCastException.
     */
    public final Object arg;
    public final Object target;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String label;
        String subtitle;
        String message;
        String suffix;
        switch (this.action) {
            case 0:
                ActivityListAdapter detailsAdapter = (ActivityListAdapter) this.target;
                ChannelViewHolder3 channelViewHolder3 = (ChannelViewHolder3) this.arg;
                if (channelViewHolder3.item != null) {
                    // The resume key is e followed by the item id, e.g. id 42 gives e42; the
                    // boolean passed to playEpisode is whether a position above zero is stored
                    // under that key.
                    String resumeKey = "e" + channelViewHolder3.item.label;
                    DetailsActivity detailsActivity = (DetailsActivity) detailsAdapter.source;
                    detailsActivity.playEpisode(channelViewHolder3.item, ProviderStore.getResumePosition(detailsActivity, resumeKey) > 0);
                    return;
                }
                return;
            case 1:
                // Selects the category by the name held in the clicked header.
                LibraryActivity.selectCategory(((LibraryListAdapter) this.target).activity, ((CategoryViewHolder) this.arg).categoryName);
                return;
            case 2:
                LibraryListAdapter libraryListAdapter = (LibraryListAdapter) this.target;
                ItemViewHolder2 itemViewHolder2 = (ItemViewHolder2) this.arg;
                MediaItem libraryItem = itemViewHolder2.item;
                // Rows without a bound item ignore the click.
                if (libraryItem != null) {
                    libraryListAdapter.activity.openDetails(libraryItem);
                    return;
                }
                return;
            // Hides the options panel (GONE) before running the chosen action, so the action runs
            // with the panel already out of the layout.
            case 3:
                ((MultiViewActivity) this.target).optionsPanel.setVisibility(8);
                ((Runnable) this.arg).run();
                return;
            case 4:
                MultiViewAdapter groupAdapter = (MultiViewAdapter) this.target;
                int groupPosition = ((CategoryViewHolder2) this.arg).getPosition();
                // The holder's adapter position is the group index passed to selectGroup.
                groupAdapter.activity.selectGroup(groupPosition);
                return;
            case 5:
                MultiViewAdapter channelAdapter = (MultiViewAdapter) this.target;
                ChannelInfo channelInfo = ((ChannelViewHolder2) this.arg).channel;
                if (channelInfo != null) {
                    MultiViewActivity multiViewActivity = channelAdapter.activity;
                    CueSource cueSource = multiViewActivity.screens[multiViewActivity.selectedScreen];
                    // Assigns the chosen channel to the screen currently selected. It then closes
                    // the panel, starts that screen's player, and refreshes labels and volumes, in
                    // that order.
                    cueSource.encodedImages = channelInfo;
                    multiViewActivity.hideChannelPanel();
                    multiViewActivity.startPlayer(cueSource);
                    multiViewActivity.updateScreenLabels();
                    multiViewActivity.updateVolumes();
                    return;
                }
                return;
            // Closes the channel panel before running the action, as case 3 does for its options
            // panel.
            case 6:
                ((PlayerActivity) this.target).hideChannelPanel();
                ((Runnable) this.arg).run();
                return;
            case 7:
                PlayerAdapter playerController = (PlayerAdapter) this.target;
                ChannelViewHolder4 channelViewHolder4 = (ChannelViewHolder4) this.arg;
                ChannelInfo selectedChannel = channelViewHolder4.currentChannel;
                if (selectedChannel != null) {
                    PlayerActivity playerActivity = playerController.activity;
                    ChannelInfo playingChannel = playerActivity.currentChannel;
                    // Plays the channel unless it has the same id as the one already playing, in
                    // which case the click only hides the overlays; when nothing is playing it
                    // always plays.
                    if (playingChannel == null || !playingChannel.url.equals(selectedChannel.url)) {
                        playerActivity.playChannel(channelViewHolder4.currentChannel);
                        return;
                    } else {
                        playerActivity.hideOverlays();
                        return;
                    }
                }
                return;
            case 8:
                // Passes the clicked group name to the menu handler.
                PlayerActivity.onGroupSelected(((PlayerAdapter) this.target).activity, ((ChannelViewHolder5) this.arg).groupName);
                return;
            case 9:
                ActivityListAdapter recordingsAdapter = (ActivityListAdapter) this.target;
                ItemViewHolder itemViewHolder = (ItemViewHolder) this.arg;
                RecordingInfo recordingInfo = itemViewHolder.item;
                if (recordingInfo != null) {
                    // Opens the options for the clicked recording.
                    RecordingsActivity.showOptions((RecordingsActivity) recordingsAdapter.source, recordingInfo);
                    return;
                }
                return;
            case 10:
                StreamAdapter titleAdapter = (StreamAdapter) this.target;
                TitleViewHolder titleViewHolder = (TitleViewHolder) this.arg;
                TagEntry keyValue = titleViewHolder.item;
                if (keyValue != null) {
                    StreamingActivity streamingActivity = titleAdapter.activity;
                    // launchApp returns the text shown in the short toast.
                    Toast.makeText(streamingActivity, ProviderUtils.launchApp(streamingActivity, keyValue, null), 0).show();
                    return;
                }
                return;
            case 11:
                StreamAdapter offerAdapter = (StreamAdapter) this.target;
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) this.arg;
                ChannelGroup channelGroup = channelViewHolder.item;
                if (channelGroup != null) {
                    StreamingActivity offerActivity = offerAdapter.activity;
                    ArrayList offers = channelGroup.providers;
                    // With no offers the click only shows a long toast, and no dialog opens.
                    if (offers.isEmpty()) {
                        Toast.makeText(offerActivity, "No streaming app has “" + channelGroup.title + "” right now", 1).show();
                        return;
                    }
                    ArrayList items = new ArrayList();
                    Iterator offerIterator = offers.iterator();
                    // Adds one label per offer in offer order, so position i in the dialog list is
                    // offer i.
                    while (offerIterator.hasNext()) {
                        SyncStatus syncStatus = (SyncStatus) offerIterator.next();
                        String appName = StreamingActivity.shortenProviderName(syncStatus.name);
                        // An offer with a library item gets a watch-now label naming Series or
                        // Movies, plus the provider name in all-providers mode. One with a
                        // app gets an Open label. Any other offer gets a Get-the-app label
                        // using the shortened provider name.
                        if (syncStatus.item != null) {
                            StringBuilder watchLabel = new StringBuilder("▶  Watch now in Behemoth (");
                            watchLabel.append(syncStatus.item.isSeries ? "Series" : "Movies");
                            if (ProviderStore.isAllProvidersMode(offerActivity)) {
                                StringBuilder providerLabel = new StringBuilder(" · ");
                                MediaItem mediaItem = syncStatus.item;
                                providerLabel.append(ProviderStore.isAllProvidersMode(offerActivity) ? ProviderStore.getProviderName(offerActivity, ProviderStore.getProviderId(mediaItem.id)) : "Your IPTV");
                                suffix = providerLabel.toString();
                            } else {
                                suffix = "";
                            }
                            label = watchLabel.append(suffix).append(")").toString();
                        } else if (syncStatus.app != null) {
                            StringBuilder openLabel = new StringBuilder("▶  Open ");
                            openLabel.append(syncStatus.app.value);
                            openLabel.append("   ·   ");
                            openLabel.append(StreamingActivity.describeOffer(syncStatus));
                            label = openLabel.toString();
                        } else {
                            StringBuilder getLabel = new StringBuilder("⬇  Get the ");
                            getLabel.append(appName);
                            getLabel.append(" app   ·   ");
                            getLabel.append(StreamingActivity.describeOffer(syncStatus));
                            label = getLabel.toString();
                        }
                        items.add(label);
                    }
                    StringBuilder title = new StringBuilder().append(channelGroup.title);
                    // The title is the group name, with the subtitle in parentheses only when it
                    // is non-empty, e.g. name X and subtitle HD gives X (HD).
                    if (channelGroup.year.isEmpty()) {
                        subtitle = "";
                    } else {
                        subtitle = new StringBuilder(" (").append(channelGroup.year).append(")").toString();
                    }
                    title.append(subtitle);
                    // Item picks go to a DialogActionListener built from the activity and group;
                    // Back has no listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(offerActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle(title.toString()).setItems((CharSequence[]) items.toArray(new String[0]), new DialogActionListener(offerActivity, channelGroup, 2)).setNegativeButton("Back", null).show();
                    return;
                }
                return;
            case 12:
                SearchKeyboard searchKeyboard = (SearchKeyboard) this.target;
                // Flips the keyboard layout flag, stores it under kb_arabic so it persists, then
                // relabels the keys to match.
                searchKeyboard.arabicMode = !searchKeyboard.arabicMode;
                ProviderStore.getAppPrefs((Activity) this.arg).edit().putBoolean("kb_arabic", searchKeyboard.arabicMode).apply();
                searchKeyboard.updateKeyLabels();
                return;
            default:
                EditText editText = (EditText) this.arg;
                String text = editText.getText().toString();
                Handler handler = SearchIndex.mainHandler;
                // Trims the text and collapses runs of whitespace, e.g. "  the   news " becomes
                // "the news".
                String query = text.trim().replaceAll("\\s+", " ");
                int queryLength = XtreamCatalog.normalizeForSearch(query).replace(" ", "").length();
                Activity activity = (Activity) this.target;
                // A query whose normalized form has fewer than two non-space characters is refused
                // with a prompt, and nothing is saved.
                if (queryLength < 2) {
                    SearchIndex.showToast(activity, "Type what to look for first, then ★ Save");
                    return;
                }
                ArrayList savedSearches = SearchIndex.loadSavedSearches(activity);
                Iterator savedIterator = savedSearches.iterator();
                // Each pass either finds a saved search whose normalized text equals the query's
                // normalized text, which sets the already-saved message, or runs out of entries
                // and saves. Both paths set message before the break.
                while (true) {
                    if (!savedIterator.hasNext()) {
                        // The list is loaded again before appending, and the new entry goes at the
                        // end.
                        ArrayList updatedSearches = SearchIndex.loadSavedSearches(activity);
                        ProviderState savedSearch = new ProviderState();
                        savedSearch.query = query;
                        long now = System.currentTimeMillis();
                        // The seen keys start as those of the programs that searchPrograms returns for
                        // the window from now to 30 minutes (1800000 ms) ahead.
                        Iterator resultIterator = SearchIndex.searchPrograms(ChannelRepository.getInstance(activity), query, now, now + 1800000L, Integer.MAX_VALUE).iterator();
                        while (resultIterator.hasNext()) {
                            SearchResult searchResult = (SearchResult) resultIterator.next();
                            savedSearch.seenKeys.add(searchResult.key);
                        }
                        updatedSearches.add(savedSearch);
                        SearchIndex.saveSavedSearches(activity, updatedSearches);
                        message = "★  Saved “" + query + "”. Behemoth will tell you when new movies, series or shows match it.";
                        break;
                    } else {
                        ProviderState existingSearch = (ProviderState) savedIterator.next();
                        if (XtreamCatalog.normalizeForSearch(existingSearch.query).equals(XtreamCatalog.normalizeForSearch(query))) {
                            message = "“" + query + "” is already saved   ·   ☰ › Saved searches";
                            break;
                        }
                    }
                }
                SearchIndex.showToast(activity, message);
                return;
        }
    }

    /**
     * The arguments come in the order target, arg, then action.
     */
    public ClickHandler2(Object target, Object arg, int action) {
        this.action = action;
        this.target = target;
        this.arg = arg;
    }
}
