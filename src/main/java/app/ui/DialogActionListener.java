/*
 * One click handler serves four kinds of dialog, chosen by action, with payload holding that
 * dialog's data: removing a saved search, opening a search result, launching a streaming
 * provider's entry, or postponing an update notice. Each action casts activity and payload to its
 * own types, so a listener must be built with the activity and payload that match its action.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.kj.glassiptv.DetailsActivity;
import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.StreamingActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object payload;

    public final int action;

    public DialogActionListener(Activity activity, Object obj, int i) {
        this.action = i;
        this.activity = activity;
        this.payload = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object obj = this.payload;
        Activity activity = this.activity;
        switch (this.action) {
            case 0:
                PlayerActivity playerActivity = (PlayerActivity) activity;
                playerActivity.getClass();
                ArrayList arrayListLoadSavedSearches = SearchIndex.loadSavedSearches(playerActivity);
                // Walks backwards so that removing an entry does not shift the ones still to be
                // checked. Every stored search that normalizes to the payload query is removed,
                // duplicates included.
                for (int size = arrayListLoadSavedSearches.size() - 1; size >= 0; size--) {
                    if (XtreamCatalog.normalizeForSearch(((ProviderState) arrayListLoadSavedSearches.get(size)).query).equals(XtreamCatalog.normalizeForSearch((String) obj))) {
                        arrayListLoadSavedSearches.remove(size);
                    }
                }
                SearchIndex.saveSavedSearches(playerActivity, arrayListLoadSavedSearches);
                playerActivity.showBanner("“" + ((String) obj) + "” is no longer saved", false);
                break;
            case 1:
                PlayerActivity playerActivity2 = (PlayerActivity) activity;
                playerActivity2.getClass();
                // payload is the list behind the dialog's items, and i is the clicked position.
                playerActivity2.openSearchResult((SearchResult) ((List) obj).get(i));
                break;
            case 2:
                StreamingActivity streamingActivity = (StreamingActivity) activity;
                streamingActivity.getClass();
                ChannelGroup channelGroup = (ChannelGroup) obj;
                SyncStatus syncStatus = (SyncStatus) channelGroup.providers.get(i);
                // Tries the catalog item first, then the installed app, then the provider's
                // page in the app store.
                if (syncStatus.item != null) {
                    streamingActivity.startActivity(new Intent(streamingActivity, DetailsActivity.class).putExtra("series", syncStatus.item.isSeries).putExtra("id", syncStatus.item.id));
                } else if (syncStatus.app != null) {
                    // The text launchApp returns is shown to the user as a long toast.
                    String strLaunchApp = ProviderUtils.launchApp(streamingActivity, syncStatus.app, channelGroup.title);
                    Toast.makeText(streamingActivity, strLaunchApp, 1).show();
                } else {
                    String strNormalizeProviderName = ProviderUtils.normalizeProviderName(syncStatus.name);
                    // A known provider opens the store page of its first listed package. An
                    // unknown one opens a store search for the raw provider name, URI-encoded.
                    String[] strArr = (String[]) ProviderUtils.PROVIDER_PACKAGES.get(strNormalizeProviderName);
                    Uri uri = Uri.parse(strArr != null ? "amzn://apps/android?p=" + strArr[0] : "amzn://apps/android?s=" + Uri.encode(syncStatus.name));
                    try {
                        streamingActivity.startActivity(new Intent("android.intent.action.VIEW", uri).addFlags(268435456));
                    } catch (Exception e) {
                        Toast.makeText(streamingActivity, StreamingActivity.shortenProviderName(syncStatus.name) + " isn't installed – get it from the Appstore", 1).show();
                    }
                }
                break;
            default:
                // Records which release was postponed, and when, in the "updates" preferences.
                activity.getSharedPreferences("updates", 0).edit().putString("later_tag", ((ReleaseInfo) obj).tag).putLong("later_at", System.currentTimeMillis()).apply();
                break;
        }
    }
}
