/*
 * Timed tasks for the player screen, all posted on the activity's handler, with action choosing
 * which. Action 0 refreshes the info bar every 30 seconds, action 1 checks for stalled buffering
 * every 2 seconds, and any other value runs the half-hourly saved-search and update check. Each
 * task reschedules itself, so posting it once keeps it running until its callbacks are removed.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Player;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.RecordService;

import java.util.ArrayList;

public final class PlayerTicker implements Runnable {
    public final PlayerActivity player;

    public final int action;

    public PlayerTicker(PlayerActivity playerActivity, int i) {
        this.action = i;
        this.player = playerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                PlayerActivity activity = this.player;
                activity.updateInfoBar();
                activity.handler.postDelayed(this, 30000L);
                return;
            }
            case 1: {
                // Watchdog: reconnects when playback keeps buffering
                PlayerActivity activity = this.player;
                // Rescheduled before any test, so the watchdog keeps running even when there is
                // nothing to check.
                activity.handler.postDelayed(this, 2000L);
                if (activity.player != null && activity.currentChannel != null && activity.started) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // Acts only after more than 20 seconds since bufferingSince, and only while
                    // the player is buffering and set to play.
                    if (activity.player.getPlaybackState() == Player.STATE_BUFFERING && activity.player.getPlayWhenReady() && uptimeMillis - activity.bufferingSince > 20000L) {
                        // On the first stall, an xtream provider also gets a connection check on
                        // its own thread, but only while connectionChecked is false.
                        if (activity.channelRetries == 0) {
                            ChannelInfo channel = activity.currentChannel;
                            if (channel != null && !activity.connectionChecked) {
                                ChannelRepository appState = activity.channelStore;
                                ConnectionCountConsumer callback = new ConnectionCountConsumer(activity, channel);
                                SharedPreferences preferences = ProviderStore.getProviderPrefs(appState.context, channel.tag);
                                if ("xtream".equals(preferences.getString("type", "xtream"))) {
                                    new Thread(new BackgroundTasks.ProviderTask(appState, preferences, callback, 6), "conn-check").start();
                                }
                            }
                        }
                        // Escalation for a stall that never clears, at 2-second ticks: a replay on
                        // the same player at about 20 s, then a rebuilt player about 20 s later.
                        // After that the player is rebuilt whenever buffering passes 30 s, and
                        // each step resets bufferingSince.
                        int attempts = activity.channelRetries;
                        if (attempts >= 2) {
                            if (uptimeMillis - activity.bufferingSince > 30000L) {
                                PlayerActivity.logStall(activity);
                                activity.releasePlayer();
                                activity.lastRestartAt = activity.bufferingSince = SystemClock.uptimeMillis();
                                ChannelInfo channel = activity.currentChannel;
                                if (channel != null) {
                                    activity.startPlayback(channel);
                                }
                            }
                            // getVisibility() returns 0 for a visible view, so the error text is
                            // set only when the panel is not already showing.
                            if (activity.errorBanner.getVisibility() != 0) {
                                activity.showRetryStatus(activity.currentChannel.name
                                        + " isn't sending any picture right now.\nThe provider's feed for this channel may be down.\n\nStill trying every 30 seconds. Or try another channel (the HD/SD version of this one).");
                            }
                        } else {
                            activity.channelRetries = attempts + 1;
                            PlayerActivity.logStall(activity);
                            Log.w("GlassIPTV",
                                    "watchdog: buffering for " + (uptimeMillis - activity.bufferingSince) / 1000L
                                    + " s, reconnecting (" + activity.channelRetries + ")");
                            if (activity.channelRetries == 1) {
                                activity.bufferingSince = SystemClock.uptimeMillis();
                                ChannelInfo channel = activity.currentChannel;
                                if (channel != null && activity.player != null) {
                                    activity.startPlayback(channel);
                                }
                            } else {
                                activity.releasePlayer();
                                activity.lastRestartAt = activity.bufferingSince = SystemClock.uptimeMillis();
                                ChannelInfo channel = activity.currentChannel;
                                if (channel != null) {
                                    activity.startPlayback(channel);
                                }
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Periodic background checks for saved searches and updates
                this.player.handler.removeCallbacks(this);
                this.player.handler.postDelayed(this, 1800000L);
                if (!this.player.isFinishing()) {
                    PlayerActivity activity = this.player;
                    // Skipped while a dialog is open, though the next run is already scheduled.
                    if (activity.activeDialog == null) {
                        ResultsAppender appender = new ResultsAppender(activity);
                        Handler handler = SearchIndex.mainHandler;
                        Context applicationContext = activity.getApplicationContext();
                        ArrayList list = SearchIndex.loadSavedSearches(applicationContext);
                        // searchesChecked stops a second check being queued until
                        // SearchIndex.checkNewResults clears it. The check runs on SearchIndex's
                        // single worker thread.
                        if (!list.isEmpty() && !SearchIndex.searchesChecked) {
                            SearchIndex.searchesChecked = true;
                            Log.i("SavedSearch", "checking " + list.size() + " saved searches");
                            ChannelRepository appState = ChannelRepository.getInstance(applicationContext);
                            boolean xtreamProvider = XtreamCatalog.hasLogins(applicationContext);
                            SavedSearchUpdater check = new SavedSearchUpdater(list, appState, xtreamProvider, applicationContext, appender);
                            SearchIndex.executor.execute(check);
                        }
                        // The update check runs only while RecordService.active is null.
                        if (RecordService.active == null) {
                            UpdateManager.checkForUpdates(this.player);
                        }
                    }
                }
                return;
            }
        }
    }
}
