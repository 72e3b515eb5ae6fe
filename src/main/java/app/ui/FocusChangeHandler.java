/*
 * Reacts to focus changes on list items in several screens; mode chooses the adapter and holder
 * types and the reaction. Modes 0, 2 and 4 record the focused item in the owning activity and
 * reschedule a delayed task, so a fast run of focus moves leaves only the last one pending. Mode 1
 * enlarges focused posters and rewrites the library header, and mode 3 marks channel rows selected
 * and shows now-and-next details.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.MultiViewActivity;
import com.kj.glassiptv.PlayerActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;

    /**
     * adapter and holder must be of the types the chosen mode casts them to, or onFocusChange
     * throws ClassCastException.
     */
    public FocusChangeHandler(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int i) {
        this.mode = i;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        switch (this.mode) {
            case 0:
                LibraryListAdapter libraryListAdapter = (LibraryListAdapter) this.adapter;
                libraryListAdapter.getClass();
                if (z) {
                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) this.holder;
                    // Acts only for a holder with a category name and only within 1000 ms of the
                    // activity's lastUpdate; outside that window, gaining focus changes nothing.
                    if (categoryViewHolder.categoryName != null && SystemClock.uptimeMillis() - libraryListAdapter.activity.lastUpdate < 1000) {
                        LibraryActivity libraryActivity = libraryListAdapter.activity;
                        libraryActivity.pendingSelection = categoryViewHolder.categoryName;
                        Handler handler = libraryActivity.uiHandler;
                        LibraryAction libraryAction = libraryActivity.clearSelectionTask;
                        // Removing before posting restarts the 300 ms delay: focusing three
                        // categories 100 ms apart runs clearSelectionTask once, with the last name
                        // in pendingSelection.
                        handler.removeCallbacks(libraryAction);
                        handler.postDelayed(libraryAction, 300L);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                LibraryListAdapter libraryListAdapter2 = (LibraryListAdapter) this.adapter;
                libraryListAdapter2.getClass();
                ItemViewHolder2 itemViewHolder2 = (ItemViewHolder2) this.holder;
                if (itemViewHolder2.thumbnail != null) {
                    // Items with a thumbnail grow to 106% over 120 ms on focus and shrink back on
                    // blur; the header changes only on focus.
                    view.animate().scaleX(z ? 1.06f : 1.0f).scaleY(z ? 1.06f : 1.0f).setDuration(120L).start();
                }
                if (z) {
                    MediaItem vodItem = itemViewHolder2.item;
                    if (vodItem != null) {
                        LibraryActivity libraryActivity2 = libraryListAdapter2.activity;
                        TextView textView = libraryActivity2.headerText;
                        // The header reads prefix, then the optional provider, then the title:
                        // category Movies and title X give "Movies · X", and a search for abc
                        // gives "Search “abc” · X". In Continue watching with no search, it shows
                        // the title and the removal hint instead.
                        if (!libraryActivity2.searchQuery.isEmpty() || !"Continue watching".equals(libraryActivity2.currentCategory)) {
                            String strWrapForDisplay = libraryActivity2.searchQuery.isEmpty() ? LibraryActivity.wrapForDisplay(libraryActivity2.currentCategory) : "Search “" + LibraryActivity.wrapForDisplay(libraryActivity2.searchQuery) + "”";
                            if (ProviderStore.isAllProvidersMode(libraryActivity2)) {
                                // In all-providers mode, the provider name is found from the item
                                // id.
                                strWrapForDisplay = strWrapForDisplay + "   ·   " + ProviderStore.getProviderName(libraryActivity2, ProviderStore.getProviderId(vodItem.id));
                            }
                            textView.setText(strWrapForDisplay + "   ·   " + LibraryActivity.wrapForDisplay(vodItem.title));
                            return;
                        }
                        textView.setText(LibraryActivity.wrapForDisplay(vodItem.title) + "   ·   ☰ to remove");
                        return;
                    }
                    return;
                }
                return;
            case 2:
                MultiViewAdapter multiViewAdapter = (MultiViewAdapter) this.adapter;
                multiViewAdapter.getClass();
                if (z) {
                    CategoryViewHolder2 categoryViewHolder2 = (CategoryViewHolder2) this.holder;
                    int position = categoryViewHolder2.getBindingAdapterPosition();
                    MultiViewActivity multiViewActivity = multiViewAdapter.activity;
                    // The focused position is stored as pendingFocus, and hideHintTask is pushed
                    // back to 300 ms on the root view.
                    multiViewActivity.pendingFocus = position;
                    multiViewActivity.root.removeCallbacks(multiViewActivity.hideHintTask);
                    multiViewActivity.root.postDelayed(multiViewActivity.hideHintTask, 300L);
                    return;
                }
                return;
            case 3:
                PlayerAdapter playerController = (PlayerAdapter) this.adapter;
                playerController.getClass();
                ChannelViewHolder4 queueItem = (ChannelViewHolder4) this.holder;
                // Both text views follow the focus state: selected on focus and cleared on blur.
                queueItem.nameView.setSelected(z);
                queueItem.programView.setSelected(z);
                // Only a focused row that carries a channel makes it the menu channel, restarts
                // the hide timer and shows its now-and-next.
                if (z && queueItem.currentChannel != null) {
                    PlayerActivity playerActivity = playerController.activity;
                    ChannelInfo channelInfo = queueItem.currentChannel;
                    playerActivity.menuChannel = channelInfo;
                    playerActivity.restartHideTimer();
                    playerActivity.showNowNext(channelInfo);
                    return;
                }
                return;
            default:
                PlayerAdapter playerController2 = (PlayerAdapter) this.adapter;
                playerController2.getClass();
                if (z) {
                    ChannelViewHolder5 channelViewHolder5 = (ChannelViewHolder5) this.holder;
                    // Uses the same 1000 ms gate as mode 0, here measured against lastBannerTime;
                    // the group name goes to pendingGroup and hideOverlayTask is pushed back 300 ms.
                    if (channelViewHolder5.groupName != null && SystemClock.uptimeMillis() - playerController2.activity.lastBannerTime < 1000) {
                        PlayerActivity playerActivity2 = playerController2.activity;
                        playerActivity2.restartHideTimer();
                        playerActivity2.pendingGroup = channelViewHolder5.groupName;
                        playerActivity2.handler.removeCallbacks(playerActivity2.hideOverlayTask);
                        playerActivity2.handler.postDelayed(playerActivity2.hideOverlayTask, 300L);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
