/*
 * Handles D-pad and menu keys for rows in several lists. The action code chosen at construction
 * picks the branch and fixes the adapter and holder types. Branches act only on key-down and
 * mostly move focus at list edges: they wrap from the first row to the last and back, jump to a
 * search field, sort button, tab or neighbouring list, or open a menu. Returning true consumes the
 * key so the list does not move focus itself, while returning false lets default handling go on.
 * The channel-order branch also switches rows between toggling visibility and being moved,
 * depending on the dialog's dragIndex.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.RecordingsActivity;
import com.kj.glassiptv.StreamingActivity;

import java.util.ArrayList;
import java.util.HashSet;

public final class KeyHandler implements View.OnKeyListener {
    /**
     * Selects the branch; 0 to 7 have their own case, and any other value handles the streaming
     * offers list.
     */
    public final int action;
    /**
     * arg is the row holder and target is its adapter; their runtime types must match action, or
     * the casts throw.
     */
    public final RecyclerView.ViewHolder arg;
    public final RecyclerView.Adapter target;

    /**
     * Android key codes used here are 4 Back, 19 to 22 for up, down, left and right, 23 OK, 66
     * Enter, 82 Menu and 160 numpad Enter; event action 0 is key-down.
     */
    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Must exactly match the search entry's text in the group list, since it is compared with
        // group names and looked up with indexOf.
        String searchLabel = "🔍  Search channels & shows";
        switch (this.action) {
            case 0:
                ActivityListAdapter detailsAdapter = (ActivityListAdapter) this.target;
                ChannelViewHolder3 channelViewHolder3 = (ChannelViewHolder3) this.arg;
                if (keyEvent.getAction() == 0) {
                    // Up from the first episode focuses the tab tagged with the selected group, if
                    // one exists, and the key is consumed even when no tab is found. Left and
                    // right are swallowed so focus stays in the list.
                    if (keyCode == 19 && channelViewHolder3.getPosition() == 0) {
                        DetailsActivity detailsActivity = (DetailsActivity) detailsAdapter.source;
                        View tabView = detailsActivity.tabBar.findViewWithTag(detailsActivity.selectedGroup);
                        if (tabView != null) {
                            tabView.requestFocus();
                        }
                    } else if (keyCode != 21 && keyCode != 22) {
                        return false;
                    }
                    return true;
                }
                return false;
            case 1:
                ActivityListAdapter orderAdapter = (ActivityListAdapter) this.target;
                TitleViewHolder2 titleViewHolder2 = (TitleViewHolder2) this.arg;
                if (keyEvent.getAction() == 0) {
                    int rowPosition = titleViewHolder2.getPosition();
                    // A negative position means the holder is not bound, and the key is then
                    // consumed without effect.
                    if (rowPosition >= 0) {
                        // OK, Enter and numpad Enter select the row.
                        boolean select = keyCode == 23 || keyCode == 66 || keyCode == 160;
                        FilterDialogHolder channelOrderDialog = (FilterDialogHolder) orderAdapter.source;
                        int size = channelOrderDialog.order.size();
                        Activity activity = channelOrderDialog.activity;
                        // Positions at or past order.size() are the trailing reset row. There,
                        // select opens a reset confirmation with Cancel focused, down wraps to the
                        // top, and left and right are swallowed.
                        if (rowPosition >= size) {
                            if (select && keyEvent.getRepeatCount() == 0) {
                                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert).setTitle("Put " + channelOrderDialog.groupName + " back in the provider's order and show them all?").setPositiveButton("Reset", new DialogClickListener(channelOrderDialog, 1)).setNegativeButton("Cancel", null).show().getButton(-2).requestFocus();
                            }
                            if (keyCode == 20 && keyEvent.getRepeatCount() == 0) {
                                channelOrderDialog.scrollToItem(0);
                            }
                            if (!select && keyCode != 20 && keyCode != 21 && keyCode != 22) {
                                return false;
                            }
                        } else {
                            int dragIndex = channelOrderDialog.dragIndex;
                            ActivityListAdapter listPresenter = channelOrderDialog.adapter;
                            // Up and down repeat while held, moving the row one step each time,
                            // but the drop fires only on the first press. Back returns false so
                            // default handling runs, and every other key is consumed.
                            if (dragIndex >= 0) {
                                // A row is being moved: up/down move it, select or left/right drop it.
                                if (keyCode == 19) {
                                    channelOrderDialog.moveItem(-1);
                                } else if (keyCode == 20) {
                                    channelOrderDialog.moveItem(1);
                                } else if ((select || keyCode == 21 || keyCode == 22) && keyEvent.getRepeatCount() == 0) {
                                    // The index is read before dragIndex is cleared, so that row
                                    // can be redrawn and scrolled to after the status updates.
                                    int droppedIndex = channelOrderDialog.dragIndex;
                                    channelOrderDialog.dragIndex = -1;
                                    channelOrderDialog.updateStatus();
                                    if (droppedIndex >= 0) {
                                        listPresenter.notifyItemRangeChanged(droppedIndex, 1, null);
                                        channelOrderDialog.scrollToItem(droppedIndex);
                                    }
                                }
                                if (keyCode == 4) {
                                    return false;
                                }
                            } else {
                                ArrayList order = channelOrderDialog.order;
                                if (select) {
                                    if (keyEvent.getRepeatCount() == 0) {
                                        String groupName = (String) order.get(rowPosition);
                                        // Excluded names cannot be hidden. Otherwise the name is
                                        // removed from hidden if present or added if not, so each
                                        // press toggles it, and the change is saved before the row
                                        // is redrawn.
                                        if (channelOrderDialog.excludedNames.contains(groupName)) {
                                            Toast.makeText(activity, groupName + " is always shown", 0).show();
                                        } else {
                                            HashSet hidden = channelOrderDialog.hidden;
                                            if (!hidden.remove(groupName)) {
                                                hidden.add(groupName);
                                            }
                                            channelOrderDialog.savePrefs();
                                            listPresenter.notifyItemRangeChanged(rowPosition, 1, null);
                                        }
                                    }
                                } else if (keyCode == 22) {
                                    // Right starts moving this row and left is swallowed. Up on
                                    // the first row wraps to the reset row at order.size(), e.g.
                                    // with five groups it scrolls to position 5.
                                    if (keyEvent.getRepeatCount() == 0) {
                                        channelOrderDialog.dragIndex = rowPosition;
                                        channelOrderDialog.updateStatus();
                                        listPresenter.notifyItemRangeChanged(rowPosition, 1, null);
                                    }
                                } else if (keyCode != 21) {
                                    if (keyCode != 19 || rowPosition != 0) {
                                        return false;
                                    }
                                    if (keyEvent.getRepeatCount() == 0) {
                                        channelOrderDialog.scrollToItem(order.size());
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            case 2:
                LibraryListAdapter categoryAdapter = (LibraryListAdapter) this.target;
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) this.arg;
                if (keyEvent.getAction() == 0) {
                    // Every key-down stamps lastUpdate, including keys that are passed on.
                    categoryAdapter.activity.lastUpdate = SystemClock.uptimeMillis();
                    int categoryPosition = categoryViewHolder.getPosition();
                    // Left is swallowed, right selects the focused category, up on the first row
                    // focuses the sort button, and down on the last row is swallowed so focus does
                    // not leave the list.
                    if (keyCode != 21) {
                        if (keyCode == 22) {
                            LibraryActivity.selectCategory(categoryAdapter.activity, categoryViewHolder.categoryName);
                        } else if (keyCode != 19 || categoryPosition != 0) {
                            if (keyCode == 20 && categoryPosition == categoryAdapter.getItemCount() - 1) {
                                return true;
                            }
                            return false;
                        } else {
                            categoryAdapter.activity.sortButton.requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            case 3:
                LibraryListAdapter itemAdapter = (LibraryListAdapter) this.target;
                ItemViewHolder2 itemViewHolder2 = (ItemViewHolder2) this.arg;
                if (keyEvent.getAction() == 0) {
                    int itemPosition = itemViewHolder2.getPosition();
                    // Menu opens the item menu on the first press only, and its repeats are
                    // consumed.
                    if (keyCode != 82) {
                        // columns must be nonzero, or the modulo throws. For example, with 4
                        // columns, left at position 8 (first column) scrolls to the current
                        // category, and up at position 2 (first row) focuses the search field.
                        if (keyCode == 21 && itemPosition % itemAdapter.activity.columns == 0) {
                            itemAdapter.activity.scrollToCurrentCategory();
                        } else if (keyCode != 19 || itemPosition >= itemAdapter.activity.columns) {
                            return false;
                        } else {
                            itemAdapter.activity.searchField.requestFocus();
                        }
                    } else if (keyEvent.getRepeatCount() == 0) {
                        MediaItem mediaItem = itemViewHolder2.item;
                        if (mediaItem != null) {
                            LibraryActivity.showItemMenu(itemAdapter.activity, mediaItem);
                        }
                    }
                    return true;
                }
                return false;
            case 4:
                PlayerAdapter channelController = (PlayerAdapter) this.target;
                ChannelViewHolder4 channelViewHolder4 = (ChannelViewHolder4) this.arg;
                if (keyEvent.getAction() != 0) {
                    return false;
                }
                int channelPosition = channelViewHolder4.getPosition();
                PlayerActivity playerActivity = channelController.activity;
                // Left returns focus to the group list at the current group, or at the search
                // entry while a search is active.
                if (keyCode == 21) {
                    playerActivity.focusRow(playerActivity.groupList, playerActivity.groupNames.indexOf(playerActivity.searchQuery == null ? playerActivity.selectedGroup : searchLabel));
                } else if (keyCode == 22) {
                    // Right closes the overlays before opening the guide for this row's channel.
                    playerActivity.hideOverlays();
                    playerActivity.showGuide(channelViewHolder4.currentChannel);
                } else if (keyCode == 19 && channelPosition == 0) {
                    // Up on the first channel goes to the search box during a search and otherwise
                    // wraps to the last channel; down on the last channel wraps to the first.
                    if (playerActivity.searchQuery != null) {
                        playerActivity.searchBox.requestFocus();
                    } else {
                        playerActivity.focusRow(playerActivity.channelList, channelController.getItemCount() - 1);
                    }
                } else if (keyCode == 20 && channelPosition == channelController.getItemCount() - 1) {
                    playerActivity.focusRow(playerActivity.channelList, 0);
                } else {
                    return false;
                }
                return true;
            case 5:
                PlayerAdapter groupController = (PlayerAdapter) this.target;
                ChannelViewHolder5 channelViewHolder5 = (ChannelViewHolder5) this.arg;
                if (keyEvent.getAction() == 0) {
                    PlayerActivity menuActivity = groupController.activity;
                    // Every key-down refreshes lastBannerTime, including keys that are passed on.
                    menuActivity.lastBannerTime = SystemClock.uptimeMillis();
                    int groupPosition = channelViewHolder5.getPosition();
                    if (keyCode == 22) {
                        // Right on the search entry while a search is active moves into the
                        // results, or to the search box if there are none. Any other entry, or the
                        // search entry with no active search, goes to onGroupSelected.
                        if (!searchLabel.equals(channelViewHolder5.groupName) || menuActivity.searchQuery == null) {
                            PlayerActivity.onGroupSelected(menuActivity, channelViewHolder5.groupName);
                        } else if (menuActivity.groupChannels.isEmpty()) {
                            menuActivity.searchBox.requestFocus();
                        } else {
                            menuActivity.focusRow(menuActivity.channelList, 0);
                        }
                    } else if (keyCode == 21) {
                        // Left records the key code and then shows the main menu, on the first
                        // press only.
                        if (keyEvent.getRepeatCount() == 0) {
                            menuActivity.lastCode = keyCode;
                            menuActivity.showSettingsMenu();
                        }
                    } else if (keyCode == 19 && groupPosition == 0) {
                        // Up on the first group and down on the last group wrap around the list.
                        menuActivity.focusRow(menuActivity.groupList, groupController.getItemCount() - 1);
                    } else if (keyCode == 20 && groupPosition == groupController.getItemCount() - 1) {
                        menuActivity.focusRow(menuActivity.groupList, 0);
                    } else {
                        return false;
                    }
                    return true;
                }
                return false;
            case 6:
                ActivityListAdapter recordingsAdapter = (ActivityListAdapter) this.target;
                ItemViewHolder itemViewHolder = (ItemViewHolder) this.arg;
                // Only a first Menu key-down on a bound row is consumed; every other event,
                // including key-up, is passed on.
                if (keyCode == 82 && keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0) {
                    RecordingInfo recordingInfo = itemViewHolder.item;
                    if (recordingInfo != null) {
                        RecordingsActivity.showOptions((RecordingsActivity) recordingsAdapter.source, recordingInfo);
                        return true;
                    }
                }
                return false;
            case 7:
                StreamAdapter titleAdapter = (StreamAdapter) this.target;
                TitleViewHolder titleViewHolder = (TitleViewHolder) this.arg;
                if (keyEvent.getAction() == 0) {
                    int titlePosition = titleViewHolder.getPosition();
                    StreamingActivity streamingActivity = titleAdapter.activity;
                    // Right, when appResults has entries, scrolls the library list to the top and
                    // posts an ActionRunnable 80 ms later; the key is consumed even when there are
                    // no results.
                    if (keyCode == 22) {
                        if (!streamingActivity.appResults.isEmpty()) {
                            streamingActivity.libraryList.scrollToPosition(0);
                            streamingActivity.libraryList.postDelayed(new ActionRunnable(streamingActivity), 80L);
                        }
                    } else if (keyCode == 19 && titlePosition == 0) {
                        // Up on the first title focuses the search field, and down on the last
                        // title is swallowed to keep focus in the list.
                        streamingActivity.searchField.requestFocus();
                    } else if (keyCode != 20 || titlePosition != titleAdapter.getItemCount() - 1) {
                        return false;
                    }
                    return true;
                }
                return false;
            default:
                StreamAdapter groupAdapter = (StreamAdapter) this.target;
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) this.arg;
                if (keyEvent.getAction() == 0) {
                    int offerPosition = channelViewHolder.getPosition();
                    StreamingActivity offerActivity = groupAdapter.activity;
                    // Left from any offer, or up from the first, focuses the search field; down on
                    // the last offer is swallowed.
                    if (keyCode == 21 || (keyCode == 19 && offerPosition == 0)) {
                        offerActivity.searchField.requestFocus();
                    } else if (keyCode != 20 || offerPosition != groupAdapter.getItemCount() - 1) {
                        return false;
                    }
                    return true;
                }
                return false;
        }
    }

    /**
     * The arguments come in the order adapter, holder, then action.
     */
    public KeyHandler(RecyclerView.Adapter listPresenter, RecyclerView.ViewHolder baseViewHolder, int action) {
        this.action = action;
        this.target = listPresenter;
        this.arg = baseViewHolder;
    }
}
