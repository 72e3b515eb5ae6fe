/*
 * Runs one player-screen action chosen by an integer id against a PlayerActivity. The actions
 * switch channel groups, start playback from either the remote stream or the channel's provider
 * URL, build submenus, toggle stored preferences and open other screens or dialogs. Each instance
 * is bound to one activity and one id. run reads and changes the activity's fields and views
 * directly, so it must run on the UI thread. Every submenu is built the same way: clear menuItems,
 * add rows, then call showMenu with the row to focus. Each submenu's Back row is a
 * PlayerMenuAction with id 7, and ids without a case close the menu.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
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
        Uri uri;
        switch (this.actionId) {
            case 0:
                // Switches only to a plain group that differs from the one on screen. Special
                // groups and the two action rows, the group editor and search, are ignored here.
                PlayerActivity playerActivity = this.activity;
                String str = playerActivity.pendingGroup;
                if (str != null && !str.equals(playerActivity.shownGroup) && !PlayerActivity.isSpecialGroup(playerActivity.pendingGroup) && !"✎  Hide & reorder groups".equals(playerActivity.pendingGroup) && !"🔍  Search channels & shows".equals(playerActivity.pendingGroup)) {
                    playerActivity.showGroup(playerActivity.pendingGroup, false);
                    return;
                }
                return;
            case 1:
                PlayerActivity playerActivity2 = this.activity;
                // Nothing happens unless a player exists, a channel is chosen and playback is
                // marked active, so a task run after playback stopped has no effect.
                if (playerActivity2.player != null && playerActivity2.currentChannel != null && playerActivity2.playbackActive) {
                    if (playerActivity2.isRemoteSource()) {
                        Channel remote = playerActivity2.remoteChannel();
                        // With no remote channel to follow, the activity handles the miss and no
                        // source is loaded.
                        if (remote == null) {
                            playerActivity2.onRemoteChannelMissing();
                            return;
                        }
                        // Releases the shared provider session only when this activity's token
                        // owns it, so a session claimed by another owner stays open.
                        if (ProviderSession.owner == playerActivity2.sessionToken) {
                            ProviderSession.owner = null;
                            ProviderSession.connection = null;
                        }
                        // When the remote side is on another channel, local state follows it. The
                        // old channel is kept as previousChannel and remembered, now-playing is
                        // updated, and the list row and guide are redrawn only if those panels are
                        // visible.
                        if (!playerActivity2.currentChannel.id.equals(remote.id)) {
                            playerActivity2.previousChannel = playerActivity2.currentChannel;
                            playerActivity2.currentChannel = remote;
                            playerActivity2.updateNowPlaying();
                            playerActivity2.rememberChannel(playerActivity2.previousChannel, true);
                            if (PlayerActivity.isOnScreen(playerActivity2.channelPanel)) {
                                ChannelListAdapter adapter = playerActivity2.channelAdapter;
                                adapter.rebind(adapter.selectedIndex(), "dyn");
                            }
                            if (PlayerActivity.isOnScreen(playerActivity2.guidePanel)) {
                                playerActivity2.guideView.invalidate();
                            }
                        }
                        // A button tagged "rec" means recording state is showing; it is cleared
                        // before the source is replaced.
                        if ("rec".equals(playerActivity2.recordButton.getTag())) {
                            playerActivity2.clearRecordState();
                        }
                        playerActivity2.remoteActive = true;
                        // Picture size comes from the per-channel setting stored under the remote
                        // channel's id, not the old current channel's id.
                        playerActivity2.playerView.setResizeMode(Prefs.toResizeMode(Prefs.resizeSetting(playerActivity2, remote.id)));
                        // The remote channel plays from the shared remote stream address
                        z.z_2 host = playerActivity2.player;
                        A.d_2 dataSourceFactory = new A.d_2(remote.id, 11);
                        A.d_2 extractorsFactory = new A.d_2(new L.b_2(8), 6);
                        Object drmLock = new Object();
                        C.w_2 loadErrorPolicy = new C.w_2(19);
                        Uri streamUri = RemoteStream.uri;
                        s.u_2 clipping = new s.u_2();
                        B.S_2 drmBuilder = new B.S_2();
                        s.B_2 requestMetadata = s.B_2.a;
                        v.a_2.k(drmBuilder.e == null || drmBuilder.d != null);
                        s.A_2 localConfig;
                        // A null remote address yields a media item with no local configuration.
                        if (streamUri != null) {
                            localConfig = new s.A_2(streamUri, null, drmBuilder.d != null ? new s.x_2(drmBuilder) : null, Collections.emptyList(), null, c1.a0_2.l, null, -9223372036854775807L);
                        } else {
                            localConfig = null;
                        }
                        s.E_2 mediaItem = new s.E_2("", new s.w_2(clipping), localConfig, new s.z_2(new s.y_2()), s.H_2.G, requestMetadata);
                        s.x_2 drmConfig = mediaItem.b.c;
                        C.s_2 drmManager;
                        if (drmConfig != null && v.x_2.a >= 18) {
                            synchronized (drmLock) {
                                C.i_2 created = null;
                                if (!drmConfig.equals(null)) {
                                    created = B.U_2.A(drmConfig);
                                }
                                drmManager = created;
                            }
                        } else {
                            drmManager = C.s_2.a;
                        }
                        J.V_2 mediaSource = new J.V_2(mediaItem, dataSourceFactory, extractorsFactory, drmManager, loadErrorPolicy, 1048576);
                        host.g0();
                        List sources = Collections.singletonList(mediaSource);
                        host.g0();
                        host.T(sources, true);
                        playerActivity2.player.N();
                        playerActivity2.player.h();
                        // Stamped with uptime, which is monotonic, so wall-clock changes do not
                        // skew the start time.
                        playerActivity2.playStartTime = SystemClock.uptimeMillis();
                        return;
                    }
                    // Provider playback clears remote mode. It opens the session for the channel's
                    // provider and records this activity's token as owner, the token the remote
                    // branch checks before releasing the session.
                    playerActivity2.remoteActive = false;
                    if ("rec".equals(playerActivity2.recordButton.getTag())) {
                        playerActivity2.clearRecordState();
                    }
                    ProviderSession.open(playerActivity2, playerActivity2.currentChannel.providerId);
                    ProviderSession.owner = playerActivity2.sessionToken;
                    playerActivity2.playerView.setResizeMode(Prefs.toResizeMode(Prefs.resizeSetting(playerActivity2, playerActivity2.currentChannel.id)));
                    s.u_2 clipping2 = new s.u_2();
                    B.S_2 drmBuilder2 = new B.S_2();
                    s.B_2 requestMetadata2 = s.B_2.a;
                    String str2 = playerActivity2.currentChannel.url;
                    if (str2 == null) {
                        uri = null;
                    } else {
                        uri = Uri.parse(str2);
                    }
                    String str3 = null;
                    // Any URL containing ".m3u8", in any letter case, gets the HLS playlist MIME
                    // type as a hint. For example, ".../CH1.M3U8" matches; other URLs leave the
                    // type null.
                    if (playerActivity2.currentChannel.url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
                        str3 = "application/x-mpegURL";
                    }
                    // Provider headers go onto the shared HTTP source factory before the source is
                    // built, so this channel's requests carry them.
                    playerActivity2.httpSourceFactory.headers = Prefs.headersFor(playerActivity2, playerActivity2.currentChannel.providerId);
                    z.z_2 host2 = playerActivity2.player;
                    v.a_2.k(drmBuilder2.e == null || drmBuilder2.d != null);
                    s.A_2 localConfig2;
                    if (uri != null) {
                        localConfig2 = new s.A_2(uri, str3, drmBuilder2.d != null ? new s.x_2(drmBuilder2) : null, Collections.emptyList(), null, c1.a0_2.l, null, -9223372036854775807L);
                    } else {
                        localConfig2 = null;
                    }
                    s.E_2 mediaItem2 = new s.E_2("", new s.w_2(clipping2), localConfig2, new s.z_2(new s.y_2()), s.H_2.G, requestMetadata2);
                    c1.a0_2 items = c1.I.n(mediaItem2);
                    host2.g0();
                    host2.T(host2.q(items), true);
                    playerActivity2.player.N();
                    playerActivity2.player.h();
                    playerActivity2.playStartTime = SystemClock.uptimeMillis();
                    return;
                }
                return;
            case 2:
                PlayerActivity playerActivity3 = this.activity;
                // Acts only while playing. It removes the pending remoteCheck callback, stops
                // playback and sets watchingElsewhere before the notice is shown.
                if (playerActivity3.player != null && playerActivity3.playbackActive) {
                    playerActivity3.handler.removeCallbacks(playerActivity3.remoteCheck);
                    playerActivity3.stopPlayback();
                    playerActivity3.watchingElsewhere = true;
                    playerActivity3.showNotice("Watching on the iPad.\n\nPress OK to watch here instead.");
                    return;
                }
                return;
            case 3:
                this.activity.openGuide();
                return;
            case 4: {
                PlayerActivity activity4 = this.activity;
                ArrayList<SavedSearchHit> pending = activity4.savedSearchHits;
                // Hits are shown only when none of these conditions blocks: the activity is
                // finishing, it has no window focus, or another dialog is open. Otherwise they
                // stay queued for a later run.
                if (!pending.isEmpty() && !activity4.isFinishing() && activity4.hasWindowFocus() && activity4.openDialog == null) {
                    // Copies the list before clearing it, so each hit is announced once and hits
                    // queued while the dialog is open are kept for the next run.
                    ArrayList<SavedSearchHit> hits = new ArrayList<>(pending);
                    pending.clear();
                    StringBuilder builder = new StringBuilder();
                    String lastSearch = null;
                    // Hits are listed under the saved search they belong to
                    for (SavedSearchHit hit : hits) {
                        // A heading is written whenever the search changes from the previous hit,
                        // so hits for one search that are not adjacent get the heading again.
                        if (!hit.search.equals(lastSearch)) {
                            // Adding a newline after a previous line that already ends in one
                            // leaves a blank line between groups; the final trim drops the
                            // trailing newline.
                            if (builder.length() > 0) {
                                builder.append('\n');
                            }
                            builder.append("🔍  ");
                            lastSearch = hit.search;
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
                            .setPositiveButton(hits.size() == 1 ? "Open" : "Choose one…", new SearchHitsListener(activity4, hits, 0))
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
                this.activity.openMainMenu();
                return;
            case 7:
                PlayerActivity playerActivity4 = this.activity;
                Channel channel = playerActivity4.currentChannel;
                // Without a current channel no recording menu is built.
                if (channel != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The programme airing now may be null; only then is its row left out.
                    Programme programme = playerActivity4.repository.guide.programmeAt(channel, currentTimeMillis);
                    playerActivity4.menuItems.removeAllViews();
                    if (programme != null) {
                        // The row shows the programme title and its end time formatted for this
                        // activity.
                        playerActivity4.addMenuItem("●  " + programme.title + "  (until " + TimeFormat.time(playerActivity4, programme.end) + ")", new B.ProgrammeTask(playerActivity4, channel, programme, 5));
                    }
                    playerActivity4.addMenuItem("⏱  Set start and end time…", new O.RecordTimeTask(playerActivity4, channel, currentTimeMillis, 1));
                    int[] durations = {30, 60, 120, 180};
                    for (int i = 0; i < 4; i++) {
                        int minutes = durations[i];
                        StringBuilder sb = new StringBuilder("●  ");
                        // 30 gives "30 minutes", 60 gives "1 hour", 120 gives "2 hours" and 180
                        // gives "3 hours". Integer division is exact for these values.
                        sb.append(minutes < 60 ? minutes + " minutes" : minutes == 60 ? "1 hour" : (minutes / 60) + " hours");
                        // programme is passed even when null, together with the duration in
                        // minutes.
                        playerActivity4.addMenuItem(sb.toString(), new RecordDurationTask(playerActivity4, channel, programme, minutes, 1));
                    }
                    playerActivity4.addMenuItem("‹   Back", new PlayerMenuAction(playerActivity4, 7));
                    playerActivity4.showMenu(0);
                    return;
                }
                return;
            case 8: {
                PlayerActivity playerActivity5 = this.activity;
                long currentTimeMillis2 = System.currentTimeMillis();
                Channel current = playerActivity5.currentChannel;
                // Align to the last half hour: start one hour later, end two hours later
                long sinceHalfHour = currentTimeMillis2 % 1800000L;
                // For example, at 10:17, sinceHalfHour is 17 minutes, so the start is 11:00 and
                // the end 12:00. Alignment is to half hours counted from the epoch, and no
                // programme is passed.
                playerActivity5.scheduleRecording(current, null, 3600000L + currentTimeMillis2 - sinceHalfHour, currentTimeMillis2 + 7200000L - sinceHalfHour);
                return;
            }
            case 9: {
                PlayerActivity activity9 = this.activity;
                activity9.startActivity(new Intent(activity9, RecordingsActivity.class));
                return;
            }
            case 10: {
                PlayerActivity activity10 = this.activity;
                activity10.menuItems.removeAllViews();
                // Each layout row leads to another PlayerMenuAction id: 4, 5 and 6.
                activity10.addMenuItem("2 channels side by side", new PlayerMenuAction(activity10, 4));
                activity10.addMenuItem("4 channels  (2 × 2)", new PlayerMenuAction(activity10, 5));
                activity10.addMenuItem("Picture-in-picture  (a small one in the corner)", new PlayerMenuAction(activity10, 6));
                activity10.addMenuItem("‹   Back", new PlayerMenuAction(activity10, 7));
                activity10.showMenu(0);
                return;
            }
            case 11:
                PlayerActivity playerActivity6 = this.activity;
                playerActivity6.showToast("Reloading…", false);
                Repository repository = playerActivity6.repository;
                // The reload runs on the repository's executor rather than inline; only the toast
                // is shown here.
                repository.executor.execute(new RepositoryTask(repository, 1));
                return;
            case 12:
                PlayerActivity playerActivity7 = this.activity;
                playerActivity7.hideGuide();
                playerActivity7.hideChannelList();
                playerActivity7.menuItems.removeAllViews();
                String providerId = Prefs.currentProvider(playerActivity7);
                int row = 0;
                // With more than one provider, row 0 is the merged-list toggle, so provider rows
                // start at row 1.
                if (Prefs.providerCount(playerActivity7) > 1) {
                    boolean merged = Prefs.isMerged(playerActivity7);
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(merged ? "✓   " : "       ");
                    sb2.append("All together (one list)");
                    playerActivity7.addMenuItem(sb2.toString(), new B.FlagTask(playerActivity7, merged, 1));
                    row = 1;
                }
                int selectedRow = 0;
                ArrayList providers = Prefs.providers(playerActivity7);
                for (int i7 = 0; i7 < providers.size(); i7++) {
                    Provider provider = (Provider) providers.get(i7);
                    boolean equals = provider.id.equals(providerId);
                    // Remembers the row of the current provider. For example, with three providers
                    // and the second one current, selectedRow is 2. If none matches, focus stays
                    // on row 0.
                    if (equals) {
                        selectedRow = row;
                    }
                    row++;
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(equals ? "✓   " : "       ");
                    sb3.append(provider.name);
                    playerActivity7.addMenuItem(sb3.toString(), new MenuChoiceTask(playerActivity7, equals, provider, 0));
                }
                playerActivity7.addMenuItem("＋   Add another provider", new PlayerMenuAction(playerActivity7, 8));
                // Removal is offered only for a single chosen provider, never in the merged view
                // or when just one provider exists.
                if (Prefs.providerCount(playerActivity7) > 1 && !Prefs.isMerged(playerActivity7)) {
                    playerActivity7.addMenuItem("✗   Remove " + Prefs.providerName(playerActivity7, Prefs.currentProvider(playerActivity7)) + "…", new PlayerMenuAction(playerActivity7, 10));
                }
                playerActivity7.addMenuItem("‹   Back", new PlayerMenuAction(playerActivity7, 7));
                playerActivity7.showMenu(selectedRow);
                return;
            case 13: {
                PlayerActivity activity13 = this.activity;
                activity13.hideGuide();
                activity13.hideChannelList();
                activity13.menuItems.removeAllViews();
                Preset currentPreset = Preset.current(activity13);
                int selected = 0;
                // Reads exactly seven entries, so Preset.ALL must hold at least seven. The current
                // preset is matched by identity.
                for (int index = 0; index < 7; index++) {
                    Preset preset = Preset.ALL[index];
                    boolean isCurrent = preset == currentPreset;
                    if (isCurrent) {
                        selected = index;
                    }
                    activity13.addMenuItem(new StringBuilder().append(isCurrent ? "✓   " : "       ").append(preset.label)
                            .append("   ·   ").append(preset.detail).toString(), new MenuChoiceTask(activity13, isCurrent, preset, 1));
                }
                activity13.addMenuItem("‹   Back", new PlayerMenuAction(activity13, 7));
                activity13.showMenu(selected);
                return;
            }
            case 14:
                this.activity.openAudioMenu();
                return;
            case 15:
                this.activity.openSubtitleMenu();
                return;
            case 16: {
                PlayerActivity activity16 = this.activity;
                // Flips the stored flag; when it is absent, the first toggle turns smooth motion
                // on.
                boolean smooth = !activity16.getApplicationContext().getSharedPreferences("app", 0).getBoolean("smooth_motion", false);
                activity16.getApplicationContext().getSharedPreferences("app", 0).edit().putBoolean("smooth_motion", smooth).apply();
                if (smooth) {
                    DisplayModes.apply(activity16);
                } else {
                    WindowManager.LayoutParams attributes = activity16.getWindow().getAttributes();
                    // Writes the window attributes only when a mode is actually set, avoiding a
                    // needless layout update.
                    if (attributes.preferredDisplayModeId != 0) {
                        attributes.preferredDisplayModeId = 0;
                        activity16.getWindow().setAttributes(attributes);
                    }
                }
                activity16.showToast(smooth ? "Smooth motion on – the screen may go black for a second when the TV switches" : "Smooth motion off", false);
                // The current channel is restarted only if it was playing.
                if (activity16.currentChannel != null && activity16.playbackActive) {
                    activity16.stopPlayback();
                    activity16.startPlayback(activity16.currentChannel);
                }
                return;
            }
            case 17:
                PlayerActivity playerActivity8 = this.activity;
                // The flag defaults to true, so the first toggle turns the intro off.
                boolean z = !Prefs.store(playerActivity8).getBoolean("intro", true);
                Prefs.store(playerActivity8).edit().putBoolean("intro", z).apply();
                playerActivity8.showToast(z ? "The fire intro plays when Behemoth starts – any button skips it" : "Intro off – Behemoth starts straight on TV", false);
                return;
            case 18:
                this.activity.openSearch();
                return;
            case 19:
                this.activity.openFavourites();
                return;
            case 20:
                PlayerActivity playerActivity9 = this.activity;
                playerActivity9.menuItems.removeAllViews();
                Iterator it = Prefs.providerIds(playerActivity9).iterator();
                while (it.hasNext()) {
                    String str4 = (String) it.next();
                    playerActivity9.addMenuItem("Settings of " + Prefs.providerName(playerActivity9, str4), new ProviderMenuTask(playerActivity9, str4, 1));
                }
                playerActivity9.addMenuItem("‹   Back", new PlayerMenuAction(playerActivity9, 7));
                playerActivity9.showMenu(0);
                return;
            case 21:
                PlayerActivity playerActivity10 = this.activity;
                String currentProviderId = Prefs.currentProvider(playerActivity10);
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
                HelpDialog.show(playerActivity11, true);
                return;
            case 25:
                this.activity.finish();
                return;
            case 26:
                PlayerActivity playerActivity12 = this.activity;
                playerActivity12.showChannelOptions(playerActivity12.currentChannel);
                return;
            case 27:
                this.activity.reloadGroups();
                return;
            case 28:
                PlayerActivity playerActivity13 = this.activity;
                playerActivity13.hideChannelList();
                playerActivity13.hideGroups();
                // Passes the group names and a single-entry "All channels" set. The task for
                // action 27 that is passed along would reload the groups.
                Prefs.editHiddenItems(playerActivity13, "live", "channel groups", playerActivity13.groupNames(), Collections.singleton("All channels"), new PlayerMenuTask(playerActivity13, 27));
                return;
            default:
                // Covers every id without a case, including unknown ones.
                this.activity.closeMenu(false);
                return;
        }
    }
}
