/*
 * Runs one player-screen action chosen by an integer id against a PlayerActivity. The actions
 * switch channel groups, start playback from either the remote stream or the channel's provider
 * URL, build submenus, toggle stored preferences and open other screens or dialogs. Each instance
 * is bound to one activity and one id. run reads and changes the activity's fields and views
 * directly, so it must run on the UI thread. Every submenu is built the same way: clear menuContainer,
 * add rows, then call showMenu with the row to focus. Each submenu's Back row is a
 * PlayerActionTask with id 7, and ids without a case (29) open the movie library.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.PremiumActivity;
import com.kj.glassiptv.RecordingsActivity;
import com.kj.glassiptv.SetupActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class PlayerMenuTask implements Runnable {
    /**
     * Picks the branch of run that executes. Any value without a case falls through to default and
     * closes the menu.
     */
    public final int actionId;
    /**
     * Every branch reads, changes or calls into this activity.
     */
    public final PlayerActivity activity;

    public PlayerMenuTask(PlayerActivity playerActivity, int i) {
        this.actionId = i;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0:
                // Switches only to a plain group that differs from the one on screen. Special
                // groups and the two action rows, the group editor and search, are ignored here.
                PlayerActivity playerActivity = this.activity;
                String pendingGroup = playerActivity.pendingGroup;
                if (pendingGroup != null && !pendingGroup.equals(playerActivity.selectedGroup) && !PlayerActivity.isCategoryEntry(pendingGroup) && !"✎  Hide & reorder groups".equals(pendingGroup) && !"🔍  Search channels & shows".equals(pendingGroup)) {
                    playerActivity.selectGroup(playerActivity.pendingGroup, false);
                    return;
                }
                return;
            case 1:
                PlayerActivity playerActivity2 = this.activity;
                // Nothing happens unless a player exists, a channel is chosen and playback is
                // marked active, so a task run after playback stopped has no effect.
                if (playerActivity2.player != null && playerActivity2.currentChannel != null && playerActivity2.started) {
                    if (playerActivity2.isRecordingBlocking()) {
                        ChannelInfo remote = playerActivity2.currentRecordingChannel();
                        // With no remote channel to follow, the activity handles the miss and no
                        // source is loaded.
                        if (remote == null) {
                            playerActivity2.releasePlayer();
                            playerActivity2.warnRecordingActive();
                            return;
                        }
                        // Releases the shared provider session only when this activity's token
                        // owns it, so a session claimed by another owner stays open.
                        if (AccountManager.remoteListener == playerActivity2.retryTask) {
                            AccountManager.remoteListener = null;
                            AccountManager.active = null;
                        }
                        // When the remote side is on another channel, local state follows it. The
                        // old channel is kept as previousChannel and remembered, now-playing is
                        // updated, and the list row and guide are redrawn only if those panels are
                        // visible.
                        if (!playerActivity2.currentChannel.url.equals(remote.url)) {
                            playerActivity2.previousChannel = playerActivity2.currentChannel;
                            playerActivity2.currentChannel = remote;
                            playerActivity2.showOverlay();
                            playerActivity2.showRecordingConflict(playerActivity2.previousChannel, true);
                            if (PlayerActivity.isShown(playerActivity2.menuPanel)) {
                                PlayerAdapter adapter = playerActivity2.channelAdapter;
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "dyn");
                            }
                            if (PlayerActivity.isShown(playerActivity2.epgPanel)) {
                                playerActivity2.epgGrid.invalidate();
                            }
                        }
                        // A button tagged "rec" means recording state is showing; it is cleared
                        // before the source is replaced.
                        if ("rec".equals(playerActivity2.errorBanner.getTag())) {
                            playerActivity2.hideStatus();
                        }
                        playerActivity2.recordingActive = true;
                        // Picture size comes from the per-channel setting stored under the remote
                        // channel's id, not the old current channel's id.
                        playerActivity2.playerView.setResizeMode(ProviderStore.getScaleMode(ProviderStore.getPictureMode(playerActivity2, remote.url)));
                        // The remote channel plays from the shared remote stream address
                        playerActivity2.player.setMediaSource(new ProgressiveMediaSource.Factory(new app.tasks.DispatchTask(remote.url, 11), new DefaultExtractorsFactory())
                                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(19)).setContinueLoadingCheckIntervalBytes(1048576)
                                .createMediaSource(MediaItem.fromUri(RecordingDataSource.RECORDING_URI)));
                        playerActivity2.player.prepare();
                        playerActivity2.player.play();
                        // Stamped with uptime, which is monotonic, so wall-clock changes do not
                        // skew the start time.
                        playerActivity2.playStartTime = SystemClock.uptimeMillis();
                        return;
                    }
                    // Provider playback clears remote mode. It opens the session for the channel's
                    // provider and records this activity's token as owner, the token the remote
                    // branch checks before releasing the session.
                    playerActivity2.recordingActive = false;
                    if ("rec".equals(playerActivity2.errorBanner.getTag())) {
                        playerActivity2.hideStatus();
                    }
                    AccountManager.setActiveTag(playerActivity2, playerActivity2.currentChannel.tag);
                    AccountManager.remoteListener = playerActivity2.retryTask;
                    playerActivity2.playerView.setResizeMode(ProviderStore.getScaleMode(ProviderStore.getPictureMode(playerActivity2, playerActivity2.currentChannel.url)));
                    String mimeType = null;
                    // Any URL containing ".m3u8", in any letter case, gets the HLS playlist MIME
                    // type as a hint. For example, ".../CH1.M3U8" matches; other URLs leave the
                    // type null.
                    if (playerActivity2.currentChannel.epg.toLowerCase(Locale.ROOT).contains(".m3u8")) {
                        mimeType = "application/x-mpegURL";
                    }
                    // Provider headers go onto the shared HTTP source factory before the source is
                    // built, so this channel's requests carry them.
                    playerActivity2.httpConfig.setUserAgent(ProviderStore.getUserAgent(playerActivity2, playerActivity2.currentChannel.tag));
                    playerActivity2.player.setMediaItem(new MediaItem.Builder().setUri(playerActivity2.currentChannel.epg).setMimeType(mimeType).build());
                    playerActivity2.player.prepare();
                    playerActivity2.player.play();
                    playerActivity2.playStartTime = SystemClock.uptimeMillis();
                    return;
                }
                return;
            case 2:
                PlayerActivity playerActivity3 = this.activity;
                // Acts only while playing. It removes the pending startPlaybackTask, releases the
                // player and sets playbackFailed (so OK retries) before the notice is shown.
                if (playerActivity3.player != null && playerActivity3.started) {
                    playerActivity3.handler.removeCallbacks(playerActivity3.startPlaybackTask);
                    playerActivity3.releasePlayer();
                    playerActivity3.playbackFailed = true;
                    playerActivity3.showStatus("Watching on the iPad.\n\nPress OK to watch here instead.");
                    return;
                }
                return;
            case 3:
                this.activity.runSearch();
                return;
            case 4: {
                PlayerActivity activity4 = this.activity;
                ArrayList<SearchResult> pending = activity4.pendingFocusRequests;
                // Hits are shown only when none of these conditions blocks: the activity is
                // finishing, it has no window focus, or another dialog is open. Otherwise they
                // stay queued for a later run.
                if (!pending.isEmpty() && !activity4.isFinishing() && activity4.hasWindowFocus() && activity4.activeDialog == null) {
                    // Copies the list before clearing it, so each hit is announced once and hits
                    // queued while the dialog is open are kept for the next run.
                    ArrayList<SearchResult> hits = new ArrayList<>(pending);
                    pending.clear();
                    StringBuilder builder = new StringBuilder();
                    String lastSearch = null;
                    // Hits are listed under the saved search they belong to
                    for (SearchResult hit : hits) {
                        // A heading is written whenever the search changes from the previous hit,
                        // so hits for one search that are not adjacent get the heading again.
                        if (!hit.query.equals(lastSearch)) {
                            // Adding a newline after a previous line that already ends in one
                            // leaves a blank line between groups; the final trim drops the
                            // trailing newline.
                            if (builder.length() > 0) {
                                builder.append('\n');
                            }
                            builder.append("🔍  ");
                            lastSearch = hit.query;
                            builder.append(lastSearch);
                            builder.append('\n');
                        }
                        builder.append("      ");
                        builder.append(hit.describe(activity4));
                        builder.append('\n');
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity4, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setTitle("🔔  New for your saved searches")
                            .setMessage(builder.toString().trim())
                            .setPositiveButton(hits.size() == 1 ? "Open" : "Choose one…", new SearchResultsDialog(activity4, hits, 0))
                            .setNegativeButton("OK", null)
                            .create();
                    dialog.show();
                    // Focus goes to OK, so a stray confirm press only dismisses the dialog.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
                }
                return;
            }
            case 5: {
                Activity activity5 = this.activity;
                // Bars are hidden only when the window has focus and no text field is being
                // edited.
                if (activity5.hasWindowFocus() && !(activity5.getCurrentFocus() instanceof EditText)) {
                    SystemUi.hideBars(activity5);
                }
                return;
            }
            case 6:
                this.activity.zapPrevious();
                return;
            case 7:
                PlayerActivity playerActivity4 = this.activity;
                ChannelInfo channel = playerActivity4.currentChannel;
                // Without a current channel no recording menu is built.
                if (channel != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The programme airing now may be null; only then is its row left out.
                    TitleKey programme = playerActivity4.channelStore.guide.currentAt(channel, currentTimeMillis);
                    playerActivity4.menuContainer.removeAllViews();
                    if (programme != null) {
                        // The row shows the programme title and its end time formatted for this
                        // activity.
                        playerActivity4.addMenuItem("●  " + programme.rawTitle + "  (until " + TimeFormat.formatTime(playerActivity4, programme.expiresAt) + ")", new PlaybackTask(playerActivity4, channel, programme.rawTitle, currentTimeMillis, programme.expiresAt, 2));
                    }
                    playerActivity4.addMenuItem("⏱  Set start and end time…", new PlaybackTask(playerActivity4, channel, null, currentTimeMillis, currentTimeMillis, 1));
                    int[] durations = {30, 60, 120, 180};
                    for (int i = 0; i < 4; i++) {
                        int minutes = durations[i];
                        StringBuilder sb = new StringBuilder("●  ");
                        // 30 gives "30 minutes", 60 gives "1 hour", 120 gives "2 hours" and 180
                        // gives "3 hours". Integer division is exact for these values.
                        sb.append(minutes < 60 ? minutes + " minutes" : minutes == 60 ? "1 hour" : (minutes / 60) + " hours");
                        // programme is passed even when null, together with the duration in
                        // minutes.
                        playerActivity4.addMenuItem(sb.toString(), new PlayerTask(playerActivity4, channel, programme, minutes, 1));
                    }
                    playerActivity4.addMenuItem("‹   Back", new PlayerActionTask(playerActivity4, 7));
                    playerActivity4.showMenu(0);
                    return;
                }
                return;
            case 8: {
                PlayerActivity playerActivity5 = this.activity;
                long currentTimeMillis2 = System.currentTimeMillis();
                ChannelInfo current = playerActivity5.currentChannel;
                // Align to the last half hour: start one hour later, end two hours later
                long sinceHalfHour = currentTimeMillis2 % 1800000L;
                // For example, at 10:17, sinceHalfHour is 17 minutes, so the start is 11:00 and
                // the end 12:00. Alignment is to half hours counted from the epoch, and no
                // programme is passed.
                playerActivity5.showRecordDialog(current, null, 3600000L + currentTimeMillis2 - sinceHalfHour, currentTimeMillis2 + 7200000L - sinceHalfHour);
                return;
            }
            case 9: {
                PlayerActivity activity9 = this.activity;
                activity9.startActivity(new Intent(activity9, RecordingsActivity.class));
                return;
            }
            case 10: {
                PlayerActivity activity10 = this.activity;
                activity10.menuContainer.removeAllViews();
                // Each layout row leads to another PlayerActionTask id: 4, 5 and 6.
                activity10.addMenuItem("2 channels side by side", new PlayerActionTask(activity10, 4));
                activity10.addMenuItem("4 channels  (2 × 2)", new PlayerActionTask(activity10, 5));
                activity10.addMenuItem("Picture-in-picture  (a small one in the corner)", new PlayerActionTask(activity10, 6));
                activity10.addMenuItem("‹   Back", new PlayerActionTask(activity10, 7));
                activity10.showMenu(0);
                return;
            }
            case 11:
                PlayerActivity playerActivity6 = this.activity;
                playerActivity6.showBanner("Reloading…", false);
                ChannelRepository repository = playerActivity6.channelStore;
                // The reload runs on the repository's executor rather than inline; only the toast
                // is shown here.
                repository.executor.execute(new RefreshTask(repository, 1));
                return;
            case 12:
                PlayerActivity playerActivity7 = this.activity;
                playerActivity7.hideGuide();
                playerActivity7.hideOverlays();
                playerActivity7.menuContainer.removeAllViews();
                String providerId = ProviderStore.getActiveProvider(playerActivity7);
                int row = 0;
                // With more than one provider, row 0 is the merged-list toggle, so provider rows
                // start at row 1.
                if (ProviderStore.getProviderCount(playerActivity7) > 1) {
                    boolean merged = ProviderStore.isAllProvidersMode(playerActivity7);
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(merged ? "✓   " : "       ");
                    sb2.append("All together (one list)");
                    playerActivity7.addMenuItem(sb2.toString(), new PlayerActionTask(playerActivity7, 22));
                    row = 1;
                }
                int selectedRow = 0;
                ArrayList providers = ProviderStore.loadProviders(playerActivity7);
                for (int i = 0; i < providers.size(); i++) {
                    TagEntry provider = (TagEntry) providers.get(i);
                    boolean equals = provider.name.equals(providerId);
                    // Remembers the row of the current provider. For example, with three providers
                    // and the second one current, selectedRow is 2. If none matches, focus stays
                    // on row 0.
                    if (equals) {
                        selectedRow = row;
                    }
                    row++;
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(equals ? "✓   " : "       ");
                    sb3.append(provider.value);
                    playerActivity7.addMenuItem(sb3.toString(), new UiRunnable(playerActivity7, equals, provider, 0));
                }
                playerActivity7.addMenuItem("＋   Add another provider", new PlayerActionTask(playerActivity7, 8));
                // Removal is offered only for a single chosen provider, never in the merged view
                // or when just one provider exists.
                if (ProviderStore.getProviderCount(playerActivity7) > 1 && !ProviderStore.isAllProvidersMode(playerActivity7)) {
                    playerActivity7.addMenuItem("✗   Remove " + ProviderStore.getProviderName(playerActivity7, ProviderStore.getActiveProvider(playerActivity7)) + "…", new PlayerActionTask(playerActivity7, 10));
                }
                playerActivity7.addMenuItem("‹   Back", new PlayerActionTask(playerActivity7, 7));
                playerActivity7.showMenu(selectedRow);
                return;
            case 13: {
                PlayerActivity activity13 = this.activity;
                activity13.hideGuide();
                activity13.hideOverlays();
                activity13.menuContainer.removeAllViews();
                Skin currentPreset = Skin.getSkin(activity13);
                int selected = 0;
                // Reads exactly seven entries, so Preset.ALL must hold at least seven. The current
                // preset is matched by identity.
                for (int index = 0; index < 7; index++) {
                    Skin preset = Skin.ALL[index];
                    boolean isCurrent = preset == currentPreset;
                    if (isCurrent) {
                        selected = index;
                    }
                    activity13.addMenuItem(new StringBuilder().append(isCurrent ? "✓   " : "       ").append(preset.label)
                            .append("   ·   ").append(preset.detail).toString(), new UiRunnable(activity13, isCurrent, preset, 1));
                }
                activity13.addMenuItem("‹   Back", new PlayerActionTask(activity13, 7));
                activity13.showMenu(selected);
                return;
            }
            case 14:
                this.activity.showGlassMenu();
                return;
            case 15:
                this.activity.showRecentChannels();
                return;
            case 16: {
                PlayerActivity activity16 = this.activity;
                // Flips the stored flag; when it is absent, the first toggle turns smooth motion
                // on.
                boolean smooth = !activity16.getApplicationContext().getSharedPreferences("app", 0).getBoolean("smooth_motion", false);
                activity16.getApplicationContext().getSharedPreferences("app", 0).edit().putBoolean("smooth_motion", smooth).apply();
                if (smooth) {
                    RefreshRateMatcher.restoreSavedRefreshRate(activity16);
                } else {
                    WindowManager.LayoutParams attributes = activity16.getWindow().getAttributes();
                    // Writes the window attributes only when a mode is actually set, avoiding a
                    // needless layout update.
                    if (attributes.preferredDisplayModeId != 0) {
                        attributes.preferredDisplayModeId = 0;
                        activity16.getWindow().setAttributes(attributes);
                    }
                }
                activity16.showBanner(smooth ? "Smooth motion on – the screen may go black for a second when the TV switches" : "Smooth motion off", false);
                // The current channel is restarted only if it was playing.
                if (activity16.currentChannel != null && activity16.started) {
                    activity16.releasePlayer();
                    activity16.startPlayback(activity16.currentChannel);
                }
                return;
            }
            case 17:
                PlayerActivity playerActivity8 = this.activity;
                // The flag defaults to true, so the first toggle turns the intro off.
                boolean introOn = !ProviderStore.getAppPrefs(playerActivity8).getBoolean("intro", true);
                ProviderStore.getAppPrefs(playerActivity8).edit().putBoolean("intro", introOn).apply();
                playerActivity8.showBanner(introOn ? "The fire intro plays when Behemoth starts – any button skips it" : "Intro off – Behemoth starts straight on TV", false);
                return;
            case 18:
                this.activity.searchNow();
                return;
            case 19:
                this.activity.showIpadMenu();
                return;
            case 20:
                PlayerActivity playerActivity9 = this.activity;
                playerActivity9.menuContainer.removeAllViews();
                Iterator it = ProviderStore.getEnabledProviders(playerActivity9).iterator();
                while (it.hasNext()) {
                    String enabledId = (String) it.next();
                    playerActivity9.addMenuItem("Settings of " + ProviderStore.getProviderName(playerActivity9, enabledId), new PlayerSearchTask(playerActivity9, enabledId, 1));
                }
                playerActivity9.addMenuItem("‹   Back", new PlayerActionTask(playerActivity9, 7));
                playerActivity9.showMenu(0);
                return;
            case 21:
                PlayerActivity playerActivity10 = this.activity;
                String currentProviderId = ProviderStore.getActiveProvider(playerActivity10);
                // Reorders an existing setup screen to the front instead of stacking a new one,
                // and passes the current provider's id.
                playerActivity10.startActivity(new Intent(playerActivity10, SetupActivity.class).putExtra("provider", currentProviderId).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return;
            case 22: {
                PlayerActivity activity22 = this.activity;
                activity22.startActivity(new Intent(activity22, PremiumActivity.class));
                return;
            }
            case 23: {
                PlayerActivity activity23 = this.activity;
                StringBuilder builder = new StringBuilder();
                String[] files = {"licenses.txt", "LGPL-2.1.txt"};
                for (int index = 0; index < 2; index++) {
                    String file = files[index];
                    // The stream is closed by try-with-resources. An IOException drops only that
                    // file; the rest of the dialog still appears.
                    try (InputStream stream = activity23.getAssets().open(file)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = stream.read(buffer);
                            // A read of 0 or -1 ends the copy; chunks of up to 8192 bytes are
                            // collected and then decoded as UTF-8 in one piece.
                            if (read <= 0) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        Charset charset = StandardCharsets.UTF_8;
                        builder.append(new String(out.toByteArray(), charset));
                        builder.append('\n');
                    } catch (IOException e) {
                        // An unreadable asset is left out
                    }
                }
                TextView view = new TextView(activity23);
                view.setText(builder);
                view.setTextSize(14.0F);
                view.setTextColor(-1644826);
                // Padding scales with screen density. For example, at density 2.0 the value is 48
                // px on the sides and bottom and 24 px on top.
                int round = Math.round(activity23.getResources().getDisplayMetrics().density * 24.0F);
                view.setPadding(round, round / 2, round, round);
                ScrollView scroll = new ScrollView(activity23);
                scroll.setFocusable(true);
                scroll.addView(view);
                new AlertDialog.Builder(activity23).setTitle("About Behemoth & licenses").setView(scroll)
                        .setPositiveButton("Close", null).show();
                // Focus moves to the scroll view so the remote can scroll the text.
                scroll.requestFocus();
                return;
            }
            case 24:
                PlayerActivity playerActivity11 = this.activity;
                UpdateManager.startUpdateCheck(playerActivity11, true);
                return;
            case 25:
                this.activity.finish();
                return;
            case 26:
                PlayerActivity playerActivity12 = this.activity;
                playerActivity12.showGuide(playerActivity12.currentChannel);
                return;
            case 27:
                this.activity.showChannelList();
                return;
            case 28:
                PlayerActivity playerActivity13 = this.activity;
                playerActivity13.hideOverlays();
                playerActivity13.hideChannelPanel();
                // Passes the group names and a single-entry "All channels" set. The task for
                // action 27 that is passed along would reload the groups.
                ProviderStore.showSizedDialog(playerActivity13, "live", "channel groups", playerActivity13.groupEntries(), Collections.singleton("All channels"), new PlayerMenuTask(playerActivity13, 27));
                return;
            default:
                // Covers every id without a case (29, the Movies row), including unknown ones.
                this.activity.openLibrary(false);
                return;
        }
    }
}
