/*
 * Runs the positive action of several dialogs, chosen by action, with target cast to the object
 * that action needs. The actions are: applying a playlist preset to the setup form, resetting a
 * group's channel order, changing the library sort, removing the active provider, running a
 * confirm callback, or setting a flag in a one-element array.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.tasks.SetupCallback;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.SetupActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(Object obj, int action) {
        this.action = action;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        Object obj = this.target;
        switch(this.action) {
            case 0:
                String[][] strArr = ProviderStore.playlistPresets;
                // w is the tapped row of playlistPresets. Column 1 completes the playlist URL, and
                // column 2, when present, names the guide file; otherwise the guide field gets
                // "none".
                String str = "https://raw.githubusercontent.com/Free-TV/IPTV/master/" + strArr[w][1];
                String str2 = strArr[w][2] == null ? "none" : "https://epgshare01.online/epgshare01/epg_ripper_" + strArr[w][2] + ".xml.gz";
                SetupActivity setupActivity4 = (SetupActivity) ((SetupCallback) obj).target;
                setupActivity4.providerType = "m3u";
                setupActivity4.m3uInput.setText(str);
                setupActivity4.epgInput.setText(str2);
                // The provider type is set and the form refreshed before saveAndConnect runs.
                setupActivity4.updateFormVisibility();
                setupActivity4.saveAndConnect();
                break;
            case 1:
                FilterDialogHolder orderDialog = (FilterDialogHolder) obj;
                SharedPreferences.Editor editorEdit = ProviderStore.getActiveProviderPrefs(orderDialog.activity).edit();
                String p = orderDialog.groupKey;
                // Removing both keys for this group drops its saved order and its hidden set
                // together.
                editorEdit.remove("order_" + p).remove("hidden_" + p).apply();
                orderDialog.dialog.dismiss();
                break;
            case 2:
                LibraryActivity libActivity = (LibraryActivity) obj;
                libActivity.getClass();
                d.dismiss();
                // Picking the current sort again only closes the dialog. A new choice is stored
                // per library type, under lib_sort_ followed by the type name.
                if (w != libActivity.sortMode) {
                    libActivity.sortMode = w;
                    libActivity.getApplicationContext().getSharedPreferences("app", 0).edit().putInt("lib_sort_".concat(libActivity.getTypeName()), w).apply();
                    libActivity.updateToolbarLabels();
                    if (libActivity.library != null) {
                        // The visible list is rebuilt. An active search is cleared and rerun;
                        // otherwise the open category is cleared and then shown again by its saved
                        // name.
                        if (!libActivity.searchQuery.isEmpty()) {
                            libActivity.searchQuery = "";
                            libActivity.runSearch();
                            break;
                        } else {
                            String str3 = libActivity.currentCategory;
                            if (str3 != null) {
                                libActivity.currentCategory = null;
                                libActivity.showCategory(str3);
                                break;
                            }
                        }
                    }
                }
                break;
            case 3:
                PlayerActivity act2 = (PlayerActivity) obj;
                // Every pending handler callback and message is dropped before the player is
                // released and the active provider removed. The activity is then recreated.
                act2.handler.removeCallbacksAndMessages(null);
                act2.releasePlayer();
                ProviderStore.removeProvider(act2, ProviderStore.getActiveProvider(act2));
                act2.channelStore.resetAndRefresh();
                act2.recreate();
                break;
            case 4:
                ((Runnable) obj).run();
                break;
            default:
                ((boolean[]) obj)[0] = true;
                break;
        }
    }
}
