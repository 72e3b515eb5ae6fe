/*
 * Carries one numbered player action and, when run, performs it on the PlayerActivity it was built
 * with. Menu items, dialogs and timers create instances with a code and post or call run(), so
 * every branch works on the activity's own fields and methods. Codes 0 to 20 and 22 each pick a branch,
 * and any other code reads the typed channel digits.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.RecordService;
import com.kj.glassiptv.RecordingsActivity;
import com.kj.glassiptv.StreamingActivity;

import java.util.ArrayList;
import java.util.List;

public final class PlayerActionTask implements Runnable {
	public final int action;

	public PlayerActionTask(PlayerActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	public final PlayerActivity activity;

	@Override
	public final void run() {
		switch (action) {
		case 0:
			activity.openLibrary(true);
			break;
		case 1:
			activity.startActivity(new Intent(activity, StreamingActivity.class));
			break;
		case 2:
			activity.menuContainer.removeAllViews();
			// Rebuilds the menu from scratch, listing one search entry per saved query, followed
			// by the save and back entries that chain to codes 11 and 7.
			for (String query : (ArrayList<String>) SearchIndex.loadSearchQueries(activity)) {
				activity.addMenuItem("🔍   " + query, new PlayerSearchTask(activity, query, 0));
			}
			activity.addMenuItem("＋   Save a new search…", new PlayerActionTask(activity, 11));
			activity.addMenuItem("‹   Back", new PlayerActionTask(activity, 7));
			activity.showMenu(0);
			break;
		case 3:
			activity.introDialog = null;
			// startPlaybackFlow is called only once the activity has set started.
			if (activity.started) {
				activity.startPlaybackFlow();
			}
			break;
		case 4:
			activity.openMultiView(1);
			break;
		case 5:
			activity.openMultiView(2);
			break;
		case 6:
			activity.openMultiView(0);
			break;
		case 7:
			activity.showSettingsMenu();
			break;
		case 8:
			// Pending handler callbacks are dropped and the player is released before providers
			// change, so nothing posted for the old provider runs after recreate.
			activity.handler.removeCallbacksAndMessages(null);
			activity.releasePlayer();
			// Remembers whether all-providers mode was on before the new provider becomes active,
			// and stores it under "back_to_all".
			final boolean wasAllMode = ProviderStore.isAllProvidersMode(activity);
			final ArrayList<TagEntry> providers = ProviderStore.loadProviders(activity);
			// Looks for the first free name, trying "p2", "p3" and so on. With providers p2 and p3
			// present, the loop stops at index 4.
			int index = 2;
			while (true) {
				boolean exists = false;
				for (TagEntry provider : providers) {
					if (provider.name.equals("p" + index)) {
						exists = true;
					}
				}
				if (!exists)
					break;
				++index;
			}
			final String newId = "p" + index;
			// Clears any preferences left under the new id, so the provider starts empty.
			ProviderStore.getProviderPrefs(activity, newId).edit().clear().commit();
			providers.add(new TagEntry(newId, "New provider"));
			ProviderStore.saveProviders(activity, providers);
			ProviderStore.setActiveProvider(activity, newId);
			activity.getApplicationContext().getSharedPreferences("providers", 0).edit()
			.putBoolean("back_to_all", wasAllMode).apply();
			activity.channelStore.resetAndRefresh();
			activity.recreate();
			break;
		case 9:
			final Activity a = activity;
			// The update check is skipped while the activity is finishing or a recording is
			// running.
			if (!a.isFinishing() && RecordService.active == null) {
				UpdateManager.checkForUpdates(a);
			}
			break;
		case 10: {
			final String id = ProviderStore.getActiveProvider(activity);
			final String name = ProviderStore.getProviderName(activity, id);
			new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
			.setTitle("Remove " + name + "?")
			.setMessage("Its login, favorites and channel list are deleted from this TV. Your other providers stay.")
			.setPositiveButton("Remove", new DialogClickListener(activity, 3))
			.setNegativeButton("Cancel", null).show();
		}
		break;
		case 11:
			activity.showChannelList();
			activity.showSearch();
			break;
		case 12: {
			AccountManager.setEnabled(activity, true);
			activity.showSettingsMenu();
			break;
		}
		case 13: {
			// Removes the stored tokens and also clears them on the live AccountManager, when one
			// exists.
			ProviderStore.getAppPrefs(activity).edit().remove("ipad_tokens").apply();
			AccountManager manager = AccountManager.instance;
			if (manager != null) {
				manager.setTokens(null);
			}
			activity.showSettingsMenu();
			break;
		}
		case 14: {
			AccountManager.setEnabled(activity, false);
			activity.showSettingsMenu();
			break;
		}
		case 15:
			activity.infoBar.setVisibility(View.GONE);
			break;
		case 16:
			Dialog dialog = RecordingManager.activeDialog;
			// While the recording dialog is open, the hide timer is restarted instead of hiding
			// the overlays.
			if (dialog != null && dialog.isShowing()) {
				activity.restartHideTimer();
			} else {
				activity.hideOverlays();
			}
			break;
		case 17:
			Context context = activity;
			context.startActivity(new Intent(context, RecordingsActivity.class));
			break;
		case 18:
			activity.hideGuide();
			activity.showSettingsMenu();
			break;
		case 19:
			// Restarts the current channel only when a player exists and playback has started.
			if (activity.player != null && activity.started) {
				activity.startPlayback(activity.currentChannel);
			}
			break;
		case 20:
			activity.messageBanner.setVisibility(View.GONE);
			break;
		case 22:
			// The "All together" row of the provider menu: turns the merged list on, or off again
			// to the first saved provider.
			if (!ProviderStore.isAllProvidersMode(activity)) {
				activity.switchProvider("all", "all providers");
			} else {
				final TagEntry first = ProviderStore.loadProviders(activity).get(0);
				activity.switchProvider(first.name, first.value);
			}
			break;
		default: {
			activity.digitDisplay.setVisibility(View.GONE);
			try {
				// Plays the first channel whose index equals the typed number. With "12" in the
				// buffer, it plays the channel with index 12. An empty or non-numeric buffer
				// throws, the exception is swallowed and nothing plays.
				final int num = Integer.parseInt(activity.digitBuffer.toString());
				for (ChannelInfo ci : (List<ChannelInfo>) activity.channelStore.allChannels) {
					if (ci.index == num) {
						activity.playChannel(ci);
						break;
					}
				}
			} catch (Exception e) {}
			// Cleared on every path, so the next digit starts a new number.
			activity.digitBuffer.setLength(0);
		}
		}
	}
}
