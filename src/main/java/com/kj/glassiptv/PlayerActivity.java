/*
 * Runs the full-screen live TV player. It builds an ExoPlayer on demand and plays the chosen
 * channel, and over the picture it layers an info bar, a group and channel browser with search, a
 * programme guide grid, a side menu and a recent-channels panel. Remote keys enter through
 * dispatchKeyEvent, which sends each key to whichever layer is visible, and most actions end in
 * playChannel, which records the channel and hands it to startPlayback. All timed work (auto-hide,
 * retries, refreshes) runs on one main-thread Handler and is cancelled in onPause, onStop or
 * onDestroy. The channel repository and the recording service call back through onReady, onIdle,
 * onMessage and onResult, and a recording on a one-connection plan can lock playback to the
 * recorded channel.
 */
package com.kj.glassiptv;

import app.tasks.ActionRunnable;

import app.ui.EpgCallback;

import app.ui.IntroDialog;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;

import app.ui.AccountManager;
import app.ui.ActionClickListener;
import app.ui.ActivityEditorListener;
import app.ui.ActivityKeyListener;
import app.ui.ChannelCallback;
import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.DelayedSearchWatcher;
import app.ui.DialogDismissListener;
import app.ui.MediaItem;
import app.ui.NoopLoadCallback;
import app.ui.PlaybackListener;
import app.ui.PlayerAdapter;
import app.ui.PlayerChannelAction;
import app.ui.PlayerEventListener;
import app.ui.PlayerItemConsumer;
import app.ui.PlayerMenuTask;
import app.ui.PlayerActionTask;
import app.ui.PlayerTask;
import app.ui.PremiumApi;
import app.ui.PlaybackTask;
import app.ui.ProviderStore;
import app.ui.RecentChannelsPanel;
import app.ui.RecordDialog;
import app.ui.ResultsAppender;
import app.ui.RecordingInfo;
import app.ui.RecordingManager;
import app.ui.RefreshRateMatcher;
import app.ui.SearchIndex;
import app.ui.SearchResult;
import app.ui.Skin;
import app.ui.ClickHandler2;
import app.ui.StopRecordingTask;
import app.ui.PlayerTicker;
import app.ui.TimeFormat;
import app.ui.TitleKey;
import app.ui.UpdateManager;
import app.ui.ViewFocusTask;
import app.ui.WebSetupServer;
import app.ui.XtreamCatalog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerActivity extends Activity implements PlaybackListener, ChannelCallback
{
    public static final int phraseWork = 0;

    public View infoBar, menuPanel, epgPanel, channelPanel, nowPlayingPanel;
    public RecyclerView groupList, channelList;
    public EpgGridView epgGrid;
    public LinearLayout menuContainer;
    public RecentChannelsPanel channelHistoryPanel;
    public PlayerView playerView;
    public TextView errorBanner, messageBanner, digitDisplay;
    public TextView titleText, programmeText, nextText, clockText;
    public ImageView logoView;
    public ProgressBar progressBar;
    public TextView nowTitle, nowTime, nowDescription, nextProgramme, subtitleText;
    public TextView programmeTitle, channelLabel, programmeTime, programmeDescription;
    public EditText searchBox;

    /**
     * Both adapters have this activity as owner, and the integer picks the list they render: 1 for
     * groups, 0 for channels. They are notified elsewhere in this class with "sel", "dyn" or
     * "count" payloads instead of full data changes.
     */
    public final PlayerAdapter groupAdapter = new PlayerAdapter (this, 1);
    public final PlayerAdapter channelAdapter = new PlayerAdapter (this, 0);

    public ExoPlayer player;
    public String selectedGroup;
    /**
     * previousChannel changes only when playChannel moves to a channel with a different key, so it
     * stays the toggle target for recentChannels and zapPrevious.
     */
    public ChannelInfo currentChannel, previousChannel;
    public ChannelInfo menuChannel;
    /**
     * The list behind channelAdapter holds the selected group's channels, or an empty list while a
     * search is open. It is replaced, never changed in place, on each group change.
     */
    public ArrayList groupChannels = new ArrayList ();
    public SharedPreferences prefs;
    public String profileKey;
    /**
     * started is true between onStart or onResume and onPause or onStop. Playback, repository
     * callbacks and recording callbacks check it, so nothing starts in the background.
     * playbackFailed lets OK or play/pause retry the stream in dispatchKeyEvent.
     */
    public boolean started, recordingActive, playbackFailed;
    public ChannelRepository channelStore;
    public ArrayList groupNames = new ArrayList ();
    public DefaultHttpDataSource.Factory httpConfig;

    /**
     * retryCount counts reconnect attempts for the current channel and playChannel resets it.
     * lastCode holds the key whose press opened the current screen, or -1, so dispatchKeyEvent can
     * swallow that key's repeats and release.
     */
    public int retryCount, channelRetries, lastCode = -1;
    public int searchEvent; // generation of the running search; older results are dropped

    /**
     * Time of the first BACK press in the bare player; a second press within 2500 ms finishes the
     * activity.
     */
    public long lastBackPress;
    public String pendingMessage;
    public long pendingMessageTime;
    public long playStartTime;
    public long bufferingSince, lastBannerTime, lastRestartAt; // stall watchdog; group-row key time; last rebuild
    public boolean connectionChecked; // the first stall's connection check ran for this channel
    public String pendingGroup; // group focused in the list, selected after 300 ms
    /**
     * Starts 10 seconds in the past, so the first startPlayback after launch never counts as a
     * quick resume and gets no extra delay.
     */
    public long lastPauseTime = -10000L;

    /**
     * Digits typed on the remote, at most five; a sixth digit starts a new number.
     */
    public final StringBuilder digitBuffer = new StringBuilder ();
    public HashMap searchCache = new HashMap ();
    public boolean searchPending;
    /**
     * A single worker runs the PlayerTask jobs one after another, off the main thread.
     */
    public final ExecutorService searchExecutor = Executors.newSingleThreadExecutor ();
    public final ArrayList pendingFocusRequests = new ArrayList ();

    public String searchQuery; // null while no search is open
    /**
     * hiddenGroups and the two cache fields on the next line belong together. Whenever the hidden
     * set is reloaded, both caches are set to null so that channelsInGroup rebuilds the filtered
     * "All channels" list.
     */
    public HashSet hiddenGroups = new HashSet ();
    public List allChannelsSource; public ArrayList filteredChannels;
    /**
     * activeDialog is the open recording-conflict dialog, dismissed before a new one is built and
     * on pause. pendingChannel is a channel to play once a recording stops, and onPause clears it.
     */
    public AlertDialog activeDialog; public ChannelInfo pendingChannel;
    public IntroDialog introDialog;

    /**
     * Every delayed task in this class is posted to this main-looper handler, so onDestroy and
     * switchProvider can cancel all of them with one removeCallbacksAndMessages call.
     */
    public final Handler handler = new Handler (Looper.getMainLooper ());
    /**
     * Each task object is created once and reused, so removeCallbacks can find and cancel its
     * pending post before it is posted again; a new instance would not match the one already
     * queued.
     */
    public final PlayerActionTask hideBannerTask = new PlayerActionTask (this, 15);
    public final PlayerActionTask hideMenuTask = new PlayerActionTask (this, 16);
    public final PlayerActionTask hideMessageTask = new PlayerActionTask (this, 20);
    public final PlayerActionTask digitEntryTask = new PlayerActionTask (this, 21);
    public final PlayerMenuTask hideOverlayTask = new PlayerMenuTask (this, 0);
    public final PlayerTicker refreshTask = new PlayerTicker (this, 0);
    public final PlayerMenuTask startPlaybackTask = new PlayerMenuTask (this, 1);
    public final PlayerMenuTask retryTask = new PlayerMenuTask (this, 2);
    public final PlayerTicker reloadTask = new PlayerTicker (this, 1);
    public final PlayerMenuTask searchDebounceTask = new PlayerMenuTask (this, 3);
    public final PlayerTicker keepAliveTask = new PlayerTicker (this, 2);
    public final PlayerMenuTask focusTask = new PlayerMenuTask (this, 4);

    /**
     * Returns how far a programme has run, in thousandths clamped to 0..1000, for the info bar's
     * progress bar. For a programme from 20:00 to 21:00 at 20:15, 15 min × 1000 / 60 min gives
     * 250; before the start it gives 0 and after the end 1000. The divisor is at least 1 ms, so a
     * zero-length or reversed programme cannot divide by zero.
     */
    public static int programmeProgress (TitleKey programme, long now)
    {
        long start = programme.timestamp;
        return (int) Math.max (0L, Math.min (1000L, (now - start) * 1000L / Math.max (1L, programme.expiresAt - start)));
    }

    /**
     * Writes one warning line with the player's position, buffered position and total buffered
     * duration, plus a value from each track format the player has selected. It reads
     * activity.player and activity.currentChannel without null checks, so it must only be called
     * while a channel is loaded in a live player.
     */
    public static void logStall (PlayerActivity activity)
    {
        StringBuilder formats = new StringBuilder ();
        // A track group can hold several tracks; only the selected ones are appended, each
        // followed by a space.
        for (Tracks.Group group: activity.player.getCurrentTracks ().getGroups ())
            for (int i = 0; i < group.length; i++)
                if (group.isTrackSelected (i))
                {
                    formats.append (group.getTrackFormat (i).sampleMimeType);
                    formats.append (' ');
                }
        ExoPlayer player = activity.player;
        Log.w ("GlassIPTV", "stalled on " + activity.currentChannel.name + ": position " + player.getCurrentPosition ()
                + " buffered " + player.getBufferedPosition () + " total " + player.getTotalBufferedDuration ()
                + " ms, loading " + player.isLoading () + ", playing " + formats);
    }

    /**
     * Handles a choice in the group list. The labels added by groupEntries and onReady act as
     * commands: open streaming, open the group editor, open search, or open the movie or series
     * library. Choosing the group that is already selected moves focus to the current channel's
     * row (row 0 if it is absent). Any other label selects that group and focuses its channel
     * list. A null group only cancels the hide task.
     */
    public static void onGroupSelected (PlayerActivity activity, String group)
    {
        // The pending hideOverlayTask is cancelled first, so the panel is not closed while the
        // choice is being handled.
        activity.handler.removeCallbacks (activity.hideOverlayTask);
        if (group == null) return;
        if ("\u25b6  Streaming apps & search".equals (group))
            activity.startActivity (new Intent (activity, StreamingActivity.class));
        else if ("\u270e  Hide & reorder groups".equals (group))
        {
            activity.hideOverlays ();
            activity.hideChannelPanel ();
            // The editor receives the full entry list from groupEntries, including the library and
            // streaming labels, with "All channels" passed as a one-element set and PlayerMenuTask
            // 27 as its follow-up.
            ProviderStore.showSizedDialog (activity, "live", "channel groups", activity.groupEntries (),
                    Collections.singleton ("All channels"), new PlayerMenuTask (activity, 27));
        }
        else if ("\ud83d\udd0d  Search channels & shows".equals (group)) activity.showSearch ();
        else if (isCategoryEntry (group)) activity.openLibrary ("\ud83d\udcfa  Series".equals (group));
        else if (group.equals (activity.selectedGroup) && !activity.groupChannels.isEmpty ())
        {
            if (!activity.groupChannels.isEmpty ())
                activity.focusRow (activity.channelList, Math.max (0, indexOfChannel (activity.groupChannels, activity.currentChannel)));
        }
        else activity.selectGroup (group, true);
    }

    /**
     * Called with the player error, or with null when the stream ended, and ignored when no
     * channel is set or the activity is stopped. While following a recording it retries up to 20
     * times, 500 ms apart, before showing a message. Otherwise it reconnects up to four times with
     * a growing delay, then shows a reason picked from the error code.
     */
    public static void onPlaybackError (PlayerActivity activity, PlaybackException error)
    {
        if (activity.currentChannel == null || !activity.started) return;
        Handler handler = activity.handler;
        if (activity.recordingActive)
        {
            Log.w ("GlassIPTV", "following the recording: ".concat (error == null ? "its end" : error.getErrorCodeName ()));
            // The post-increment compares the old count, so counts 0 through 19 retry: exactly 20
            // attempts, and the 21st error shows the message.
            if (activity.retryCount++ < 20) handler.postDelayed (new PlayerActionTask (activity, 19), 500L);
            else activity.showRetryStatus (activity.currentChannel.name + " is recording, but its picture can't be shown right now.");
            return;
        }
        Log.w ("GlassIPTV", "retry " + (activity.retryCount + 1) + ": " + (error == null ? "stream ended" : error.getErrorCodeName ()));
        // retryCount is incremented before the delay is computed, so the waits are 1500, 3000,
        // 4500 and 6000 ms. The fifth error falls through to the final message, and playChannel
        // resets the count to 0.
        if (activity.retryCount < 4)
        {
            activity.retryCount++;
            activity.showRetryStatus ("Reconnecting to " + activity.currentChannel.name + "\u2026");
            ChannelInfo channel = activity.currentChannel;
            // The channel is captured now and passed to the delayed action, so the reconnect
            // targets this channel even if currentChannel changes during the wait.
            handler.postDelayed (new PlayerChannelAction (activity, channel, 3), activity.retryCount * 1500L);
            return;
        }
        String reason;
        if (error == null) reason = "The stream stopped.";
        else
        {
            // The grouped codes get fixed plain-language messages. Any other code shows its media3
            // name with the prefix removed, underscores turned to spaces and lower-cased:
            // "ERROR_CODE_BEHIND_LIVE_WINDOW" becomes "behind live window".
            int code = error.errorCode;
            if (code == 2001 || code == 2002) reason = "Could not reach the stream server.";
            else if (code == 2004) reason = "The provider refused the stream (offline, or your connection limit is reached).";
            else if (code == 4001 || code == 4004 || code == 4005) reason = "This device cannot decode the channel's video/audio format.";
            else if (code == 3001 || code == 3002 || code == 3003) reason = "The stream format could not be read.";
            else reason = error.getErrorCodeName ().replace ("ERROR_CODE_", "").replace ('_', ' ').toLowerCase (Locale.ROOT);
        }
        activity.showRetryStatus (activity.currentChannel.name + " is not available right now\n" + reason
                + "\n\nTry another channel, or \u2630 \u2192 Settings \u2192 stream format.");
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    public static boolean isShown (View view)
    { return view.getVisibility () == View.VISIBLE; }

    /**
     * Matches by channelKey rather than by object identity, so a fresh copy from the repository
     * still matches. Returns -1 for a null channel or for no match.
     */
    public static int indexOfChannel (List channels, ChannelInfo channelInfo)
    {
        if (channelInfo == null) return -1;
        for (int i = 0; i < channels.size (); i++)
            if (((ChannelInfo) channels.get (i)).url.equals (channelInfo.url)) return i;
        return -1;
    }

    /**
     * True for the entries that open another screen instead of a channel list. onGroupSelected
     * tests the streaming label before calling this, so only Movies and Series reach openLibrary
     * through it.
     */
    public static boolean isCategoryEntry (String name)
    {
        return "\ud83c\udfac  Movies".equals (name) || "\ud83d\udcfa  Series".equals (name)
                || "\u25b6  Streaming apps & search".equals (name);
    }

    /**
     * Loads a logo URL into the view through Glide with an extra request option. A null or empty
     * logo clears the view's Glide request and its drawable, so a reused view does not keep
     * showing the previous channel's logo.
     */
    public final void loadLogo (ImageView view, String logo)
    {
        if (logo != null && !logo.isEmpty ())
        {
            BaseRequestOptions request = Glide.with (getApplicationContext ()).load (logo);
            ((RequestBuilder) request.fitCenter ()).into (view);
        }
        else
        {
            Glide.with (getApplicationContext ()).clear (view);
            view.setImageDrawable (null);
        }
    }

    /**
     * Opens MultiViewActivity with the current channel key (or null), the selected group and the
     * mode. Request code 7 is what onActivityResult checks before playing the channel chosen
     * there.
     */
    public final void openMultiView (int mode)
    {
        ChannelInfo channel = currentChannel;
        startActivityForResult (new Intent (this, MultiViewActivity.class)
                .putExtra ("channel", channel == null ? null : channel.url).putExtra ("group", selectedGroup)
                .putExtra ("mode", mode), 7);
    }

    /**
     * Shows a transient banner. Warnings use their own text colour and stay 8 seconds instead of
     * 3.5. Removing hideMessageTask before posting it again makes each new message get the full
     * timeout instead of vanishing on the old message's schedule.
     */
    public final void showBanner (String message, boolean warning)
    {
        messageBanner.setText (message);
        messageBanner.setTextColor (warning ? -30080 : -1643534);
        messageBanner.setVisibility (View.VISIBLE);
        handler.removeCallbacks (hideMessageTask);
        handler.postDelayed (hideMessageTask, warning ? 8000L : 3500L);
    }

    /**
     * Opens a search hit. A movie or series hit opens its details screen. For a channel hit, a
     * programme that has already started plays the channel (unless it is already playing), and a
     * future programme opens the programme menu so it can be recorded.
     */
    public final void openSearchResult (SearchResult result)
    {
        if (result.series != null)
        {
            MediaItem media = result.series;
            startActivity (new Intent (this, DetailsActivity.class).putExtra ("series", media.isSeries).putExtra ("id", media.id));
            return;
        }
        ChannelInfo channel = result.channel;
        ChannelInfo fresh = channelStore.findChannel (channel.url);
        // The result's copy may be stale after a reload, so the stored copy replaces it; if the
        // key is gone, the result's own copy is used.
        if (fresh != null) channel = fresh;
        if (result.program.timestamp <= System.currentTimeMillis ())
        {
            hideOverlays ();
            hideChannelPanel ();
            if (currentChannel == null || !currentChannel.url.equals (channel.url)) playChannel (channel);
        }
        else
        {
            TitleKey programme = result.program;
            showProgrammeMenu (channel, programme, programme.timestamp, programme.expiresAt);
        }
    }

    /**
     * Movies and series need at least one Xtream login; without one a warning banner shows and
     * nothing opens.
     */
    public final void openLibrary (boolean series)
    {
        if (!XtreamCatalog.hasLogins (this))
        {
            showBanner ("Movies & Series need an Xtream Codes login (Settings)", true);
            return;
        }
        startActivity (new Intent (this, LibraryActivity.class).putExtra ("series", series));
    }

    /**
     * Opens the search box. Only the first call sets searchQuery to "", empties the channel list
     * and the result cache, hides the now-playing card and redraws the group selection. Later
     * calls only refocus the box and reopen the keypad. The 30-second hide timer restarts, so the
     * browser stays open while the user types.
     */
    public final void showSearch ()
    {
        if (searchQuery == null)
        {
            searchQuery = "";
            searchBox.setText ("");
            groupChannels = new ArrayList ();
            searchCache = new HashMap ();
            channelAdapter.notifyDataSetChanged ();
            subtitleText.setText ("Channels, and shows in the next 24 hours");
            nowPlayingPanel.setVisibility (View.INVISIBLE);
            groupAdapter.notifyItemRangeChanged (0, groupNames.size (), "sel");
        }
        searchBox.setVisibility (View.VISIBLE);
        searchBox.requestFocus ();
        restartHideTimer ();
        RecordingManager.showKeypad (this, searchBox, new PlayerMenuTask (this, 18), true);
    }

    /**
     * Shows channelPanel with the rows already added to menuContainer and focuses the row at
     * index. It first fills the account line: one line per enabled provider with its login in
     * multi-provider mode, the active provider's name before the login when several providers are
     * saved, and otherwise just the login. An empty result hides the line. The index is clamped: 5
     * with three rows focuses the third, and with no rows nothing gets focus.
     */
    public final void showMenu (int index)
    {
        TextView accountText = findViewById (R.id.menu_account);
        String account = prefs.getString ("account", "");
        if (channelStore.multiProvider)
        {
            // one line per provider, with its login
            StringBuilder accounts = new StringBuilder ();
            for (String provider: (ArrayList<String>) ProviderStore.getEnabledProviders (this))
            {
                String login = ProviderStore.getProviderPrefs (this, provider).getString ("account", "");
                if (accounts.length () > 0) accounts.append ('\n');
                accounts.append (ProviderStore.getProviderName (this, provider));
                accounts.append (login.isEmpty () ? "" : "  \u00b7  ".concat (login));
            }
            account = accounts.toString ();
        }
        else if (ProviderStore.getProviderCount (this) > 1)
        {
            String name = ProviderStore.getProviderName (this, ProviderStore.getActiveProvider (this));
            account = name + (account.isEmpty () ? "" : "  \u00b7  ".concat (account));
        }
        accountText.setText (account);
        accountText.setVisibility (account.isEmpty () ? View.GONE : View.VISIBLE);

        // the panel moves to the right while the guide is open
        FrameLayout.LayoutParams panelLayout = (FrameLayout.LayoutParams) channelPanel.getLayoutParams ();
        // The layout params change only when the gravity differs, which avoids a relayout on every
        // menu open.
        int gravity = isShown (epgPanel) ? Gravity.END : Gravity.START;
        if (panelLayout.gravity != gravity) { panelLayout.gravity = gravity; channelPanel.setLayoutParams (panelLayout); }
        channelPanel.setVisibility (View.VISIBLE);
        // Runs after the panel is visible, so warnRecordingActive sees it and hides the recording
        // banner rather than leaving it under the menu.
        updateRecordingState ();
        View focus = menuContainer.getChildAt (Math.max (0, Math.min (index, menuContainer.getChildCount () - 1)));
        if (focus != null) focus.requestFocus ();
    }

    /**
     * Picks the starting channel: the saved last_channel if it still exists, else the first
     * channel of the selected group, else the first of all channels, and null when nothing is
     * loaded.
     */
    public final ChannelInfo pickInitialChannel ()
    {
        ChannelInfo last = channelStore.findChannel (prefs.getString ("last_channel", ""));
        if (last != null) return last;
        List channels = channelsInGroup (selectedGroup);
        if (!channels.isEmpty ()) return (ChannelInfo) channels.get (0);
        return channelStore.allChannels.isEmpty () ? null : (ChannelInfo) channelStore.allChannels.get (0);
    }

    /**
     * Central path for changing channel. It remembers the previous channel, resets both retry
     * counters, saves the key as last_channel and in recents, and starts the stream only while
     * started (onStart or onResume start it otherwise). The info bar is then refreshed and open
     * lists redraw.
     */
    public final void playChannel (ChannelInfo channel)
    {
        if (channel == null) return;
        RecordingInfo recording = RecordService.active;
        ChannelInfo recorded = currentRecordingChannel ();
        // Switching is refused only when all of these hold: a recording is being followed in the
        // foreground, its channel is the one playing in a live player, its provider matches (an
        // empty recording provider matches any), and the provider's max_conns is exactly 1 (the
        // default 0 never blocks). Then the info bar reappears, and for a different channel a
        // dialog offers to stop the recording.
        if (recordingActive && started && recorded != null)
        {
            // with one connection, only the recorded channel can be watched
            if (currentChannel != null && currentChannel.url.equals (recorded.url) && player != null
                    && (recording.provider.isEmpty () || recording.provider.equals (channel.tag))
                    && ProviderStore.getProviderPrefs (this, channel.tag).getInt ("max_conns", 0) == 1)
            {
                showOverlay ();
                if (!channel.url.equals (recorded.url)) showRecordingConflict (channel, false);
                return;
            }
        }
        if (currentChannel != null && !currentChannel.url.equals (channel.url)) previousChannel = currentChannel;
        currentChannel = channel;
        retryCount = 0;
        channelRetries = 0;
        connectionChecked = false;
        prefs.edit ().putString ("last_channel", channel.url).apply ();
        channelStore.addRecent (channel.url);
        hideStatus ();
        if (started) startPlayback (channel);
        showOverlay ();
        // Visible channel rows are redrawn with the "dyn" payload instead of a full data change.
        if (isShown (menuPanel)) channelAdapter.notifyItemRangeChanged (0, channelAdapter.getItemCount (), "dyn");
        if (isShown (epgPanel)) epgGrid.invalidate ();
    }

    /**
     * Starts the channel's stream. The player is released in onPause, onStop and when a recording
     * blocks playback, so this may rebuild it. The media load itself is done by startPlaybackTask,
     * posted at once for a cold start, or after 600 ms when a loaded stream is being replaced or
     * the activity resumed within 3 s of a pause.
     */
    public final void startPlayback (ChannelInfo channel)
    {
        if (channel == null) return;
        if (player == null)
        {
            DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory ();
            // The user agent is fixed when the player is built, from currentChannel's provider at
            // that moment; later channel changes reuse this factory until the player is released.
            factory.setUserAgent (currentChannel == null
                    ? "GlassIPTV/1.0 (Linux; Android 7.1.2)"
                    : ProviderStore.getUserAgent (this, currentChannel.tag));
            factory.setAllowCrossProtocolRedirects (true);
            // Connect timeout 12 s and read timeout 8 s; cross-protocol redirects let an http URL
            // redirect to https and back.
            factory.setConnectTimeoutMs (12000);
            factory.setReadTimeoutMs (8000);
            httpConfig = factory;
            DefaultExtractorsFactory extractors = new DefaultExtractorsFactory ();
            // Decoder fallback lets the player try another decoder when the first one fails to
            // initialise, and extension renderers are preferred over the platform ones.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory (this)
                    .setEnableDecoderFallback (true)
                    .setExtensionRendererMode (DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            // Buffers between 30 and 60 s of media, starts playing after 2.5 s is buffered (6 s
            // after a rebuffer), and targets 64 MiB (67108864 = 64 × 1024 × 1024), with the time
            // thresholds taking priority over the byte limit.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder ()
                    .setBufferDurationsMs (30000, 60000, 2500, 6000)
                    .setTargetBufferBytes (67108864)
                    .setPrioritizeTimeOverSizeThresholds (true)
                    .build ();
            // The new player is assigned to the field inside this call, and RefreshRateMatcher
            // receives it together with the activity.
            RefreshRateMatcher.enableFrameRateMatching (this, player = new ExoPlayer.Builder (this, renderers)
                    .setMediaSourceFactory (new DefaultMediaSourceFactory (httpConfig, extractors))
                    .setLoadControl (loadControl).build ());
            player.addListener (new PlayerEventListener (this));
            playerView.setPlayer (player);
        }
        playbackFailed = false;
        // Removing an already queued start means rapid zapping ends in one load, for the last
        // channel chosen.
        handler.removeCallbacks (startPlaybackTask);

        // A stream counts as loaded when the timeline has windows and the player is not idle.
        // Stopping it first closes the previous connection before the delayed start.
        boolean changing = player.getCurrentTimeline ().getWindowCount () > 0
                && player.getPlaybackState () != Player.STATE_IDLE;
        if (changing) player.stop ();
        playStartTime = SystemClock.uptimeMillis ();
        // give the provider a moment to drop the previous connection
        boolean resumedRecently = SystemClock.uptimeMillis () - lastPauseTime < 3000L;
        // Example: zapping from a playing channel sets changing, so the load waits 600 ms; a cold
        // start 5 s after onPause gets 0 ms.
        handler.postDelayed (startPlaybackTask, !changing && !resumedRecently ? 0L : 600L);
    }

    /**
     * Provider suffix for channel lines, used only when several providers' channels are merged,
     * and empty otherwise.
     */
    public final String channelSubtitle (ChannelInfo channel)
    {
        return channelStore.multiProvider ? "   \u00b7   " + ProviderStore.getProviderName (this, channel.tag) : "";
    }

    /** Earlier channels for the bar and the last-channel key: the previous one, then recently watched. */
    public final ArrayList recentChannels ()
    {
        // The previous channel is looked up again by key, so a channel removed by a reload is
        // skipped, and it is left out when it equals the current one.
        ArrayList recents = new ArrayList ();
        if (previousChannel != null && currentChannel != null && !previousChannel.url.equals (currentChannel.url)
                && channelStore.findChannel (previousChannel.url) != null)
            recents.add (channelStore.findChannel (previousChannel.url));
        // Then comes the "Recently watched" group in the repository's order, without the current
        // channel and without a second copy of the previous one.
        for (ChannelInfo channel: (List<ChannelInfo>) channelStore.channelsInGroup ("Recently watched"))
            if (currentChannel == null || !channel.url.equals (currentChannel.url))
                if (indexOfChannel (recents, channel) < 0) recents.add (channel);
        return recents;
    }

    /**
     * Schedules a recording between start and end, in epoch milliseconds. A conflict reported by
     * RecordingManager stops it with a warning. The recording is appended to the saved list, saved
     * and scheduled, and then a message says whether it records now or later, and to which
     * storage. An empty or null title is stored as the channel name.
     */
    public final void startRecording (ChannelInfo channel, String title, long start, long end)
    {
        String conflict = RecordingManager.describeConflict (this, start, end);
        if (conflict != null)
        {
            showBanner ("Can't record " + title + ": " + conflict, true);
            return;
        }
        boolean now = start <= System.currentTimeMillis ();
        String target = RecordingManager.hasExternalStorage (this) ? "the USB drive" : "internal storage";
        RecordingInfo recording = new RecordingInfo ();
        // The id mixes the key's hash shifted 20 bits left with the start time and nanoTime % 1000
        // (% binds before ^, and << before ^). Two recordings of one channel with the same start
        // therefore still tend to get different ids.
        recording.recordId = (long) channel.url.hashCode () << 20 ^ start ^ System.nanoTime () % 1000L;
        recording.channelKey = channel.url;
        recording.channelLabel = channel.name;
        recording.url = channel.epg;
        recording.provider = channel.tag;
        recording.recordingTitle = title != null && !title.isEmpty () ? title : channel.name;
        recording.startTime = start;
        recording.endTime = end;
        // The whole list is loaded, appended to and written back each time, under RecordingManager's
        // lock so a save from the recording worker in between is not overwritten.
        synchronized (RecordingManager.class)
        {
            ArrayList recordings = RecordingManager.loadRecordings (this);
            recordings.add (recording);
            RecordingManager.saveRecordings (this, recordings);
        }
        RecordingManager.scheduleRecording (this, recording);
        // The immediate message gives an end time 180000 ms (3 minutes) after end.
        if (now)
            showBanner ("\u25cf  Recording " + title + " until " + TimeFormat.formatTime (this, 180000L + end)
                    + " to " + target, false);
        else
            showBanner ("\u25cf  Will record " + title + "  \u00b7  " + TimeFormat.dayLabel (start) + " "
                    + TimeFormat.formatRange (this, start, end) + "\n   to " + target, false);
    }

    /**
     * Opens the record dialog. Its channel list is the guide's rows while the guide is open and
     * the zapping list otherwise; if channel is not in that list, the list shrinks to just
     * channel. Focus starts on the dialog's third field.
     */
    public final void showRecordDialog (ChannelInfo channel, String title, long start, long end)
    {
        List channels = isShown (epgPanel) ? epgGrid.channels : currentChannelList ();
        List list = indexOfChannel (channels, channel) < 0 ? Collections.singletonList (channel) : channels;
        RecordDialog dialog = new RecordDialog (this, list, channel, title, start, end, new ResultsAppender (this));
        dialog.dialog.show ();
        dialog.rows [2].requestFocus ();
    }

    /**
     * Returns the recorded channel when it can be watched during the recording. It returns null
     * when nothing is recording, when the recording URL contains ".m3u8" in any case, or when the
     * channel is gone from the repository. Null here while isRecordingBlocking is true means live
     * TV has to stop.
     */
    public final ChannelInfo currentRecordingChannel ()
    {
        RecordingInfo recording = RecordService.active;
        if (recording != null && !recording.url.toLowerCase (Locale.ROOT).contains (".m3u8"))
            return channelStore.findChannel (recording.channelKey);
        return null;
    }

    /**
     * True when the running recording uses the connection live TV would need: the same provider
     * (an empty recording provider matches all) and max_conns of exactly 1. With no current
     * channel, the first enabled provider is assumed, or "p1" when none is enabled.
     */
    public final boolean isRecordingBlocking ()
    {
        RecordingInfo recording = RecordService.active;
        if (recording == null) return false;
        String provider;
        if (currentChannel != null) provider = currentChannel.tag;
        else if (ProviderStore.getEnabledProviders (this).isEmpty ()) provider = "p1";
        else provider = (String) ProviderStore.getEnabledProviders (this).get (0);
        return (recording.provider.isEmpty () || recording.provider.equals (provider))
                && ProviderStore.getProviderPrefs (this, provider).getInt ("max_conns", 0) == 1;
    }

    /**
     * Shows or clears the recording banner. Callers run it after a panel opens or closes, because
     * warnRecordingActive depends on which panels are visible.
     */
    public final void updateRecordingState () { if (RecordService.active != null && isRecordingBlocking ()) warnRecordingActive (); }

    /**
     * Redraws what is on screen with fresh guide data: the info bar, the dynamic part of the
     * channel rows, the now/next card and the guide grid.
     */
    public final void refreshOverlays ()
    {
        if (isShown (infoBar)) updateInfoBar ();
        if (isShown (menuPanel))
        {
            channelAdapter.notifyItemRangeChanged (0, channelAdapter.getItemCount (), "dyn");
            if (menuChannel != null) showNowNext (menuChannel);
        }
        if (isShown (epgPanel)) epgGrid.invalidate ();
    }

    /**
     * Detaches and releases the player and nulls the field, so startPlayback builds a new one. The
     * shared AccountManager listener and owner are cleared only while they point at this
     * activity's retryTask, so another registration stays in place. With no player, only that
     * check runs.
     */
    public final void releasePlayer ()
    {
        if (AccountManager.remoteListener == retryTask)
        {
            AccountManager.remoteListener = null;
            AccountManager.active = null;
        }
        if (player != null)
        {
            playerView.setPlayer (null);
            player.release ();
            player = null;
        }
    }

    /**
     * Opens catch-up playback of a past programme when the channel has catch-up days, a catch-up
     * type and a provider that supports it. Programmes that started more than catchupDays ×
     * 86400000 ms ago are refused: with 3 days, anything starting before now minus 259200000 ms
     * gets the "Too old" message. Otherwise ReplayActivity receives the key, start, end and a
     * display title.
     */
    public final void replayProgramme (ChannelInfo channel, TitleKey programme)
    {
        long now = System.currentTimeMillis ();
        String name = channel.name;
        if (channel.number > 0 && !channel.logo.isEmpty () && XtreamCatalog.isXtreamLogin (this, channel.tag))
        {
            int days = channel.number;
            long start = programme.timestamp;
            if (start < now - days * 86400000L)
            {
                showBanner ("Too old \u2013 " + name + " keeps recordings for " + days + (days == 1 ? " day" : " days"), false);
                return;
            }
            String title = "\u21ba  " + name + "  \u00b7  " + programme.rawTitle + "  \u00b7  " + TimeFormat.dayLabel (start);
            startActivity (new Intent (this, ReplayActivity.class).putExtra ("channel", channel.url).putExtra ("start", start)
                    .putExtra ("end", programme.expiresAt).putExtra ("title", title));
            return;
        }
        showBanner (name + " has no recordings to replay", false);
    }

    /**
     * Searches the box text over "All channels" (hidden groups excluded) on the search thread.
     * Each run takes the next searchEvent number, so results that arrive after a newer search, or
     * after selectGroup has closed search, can be recognised. Nothing happens while search is
     * closed.
     */
    public final void runSearch ()
    {
        if (searchQuery == null) return;
        String query = searchBox.getText ().toString ().trim ();
        int generation = ++searchEvent;
        List channels = channelsInGroup ("All channels");
        searchExecutor.execute (new PlayerTask (this, channels, query, generation, 0));
    }

    /**
     * Shows a group's channels and saves the group as the "group" preference. An open search is
     * closed first, and searchEvent is bumped so results still in flight no longer match. The
     * subtitle shows the name and count, or an empty-state hint. With focus, the current channel's
     * row (row 0 if it is absent) is focused; without, the list only scrolls so that row sits 120
     * dp from the top.
     */
    public final void selectGroup (String group, boolean focus)
    {
        if (searchQuery != null)
        {
            searchQuery = null;
            searchEvent++;
            handler.removeCallbacks (searchDebounceTask);
            searchBox.setVisibility (View.GONE);
        }
        selectedGroup = group;
        prefs.edit ().putString ("group", group).apply ();
        // A copy is taken, so later changes to the repository's list cannot alter the adapter's
        // data between notifications.
        groupChannels = new ArrayList (channelsInGroup (group));
        channelAdapter.notifyDataSetChanged ();
        if (groupChannels.isEmpty ())
        {
            subtitleText.setText ("\u2605 Favorites".equals (group) ? "No favorites yet \u2013 press \u2630 on a channel to add it"
                    : group + " is empty");
            nowPlayingPanel.setVisibility (View.INVISIBLE);
        }
        else subtitleText.setText (group + "   \u00b7   " + groupChannels.size ());
        groupAdapter.notifyItemRangeChanged (0, groupNames.size (), "sel");
        int index = indexOfChannel (groupChannels, currentChannel);
        if (focus && !groupChannels.isEmpty ()) focusRow (channelList, Math.max (0, index));
        else if (!groupChannels.isEmpty ())
            ((LinearLayoutManager) channelList.getLayoutManager ()).scrollToPositionWithOffset (Math.max (0, index), dpToPx (120));
    }

    /**
     * The small size is 412 × 232 dp, which dpToPx turns into 824 × 464 px at density 2. Gravity 0
     * returns the full-size view to the frame's default placement.
     */
    public final void setPlayerSize (boolean small)
    {
        // small: the picture sits in the top right corner while the guide is open
        FrameLayout.LayoutParams player = (FrameLayout.LayoutParams) playerView.getLayoutParams ();
        if (small)
        {
            player.width = dpToPx (412); player.height = dpToPx (232);
            player.gravity = Gravity.TOP | Gravity.END;
        }
        else
        {
            player.width = ViewGroup.LayoutParams.MATCH_PARENT; player.height = ViewGroup.LayoutParams.MATCH_PARENT;
            player.gravity = 0;
        }
        playerView.setLayoutParams (player);
    }

    /**
     * Shows the info bar for 5 seconds, only when a channel is set and no menu, guide, side panel
     * or recents panel is visible. Each call refreshes the contents and restarts the 5-second
     * timer.
     */
    public final void showOverlay ()
    {
        if (currentChannel == null || isShown (menuPanel) || isShown (epgPanel)
                || isShown (channelPanel) || channelHistoryPanel.container.getVisibility () == View.VISIBLE)
            return;
        updateInfoBar ();
        infoBar.setVisibility (View.VISIBLE);
        handler.removeCallbacks (hideBannerTask);
        handler.postDelayed (hideBannerTask, 5000);
    }

    /**
     * Lists the four see-through levels with a check mark on the active one, followed by Back. The
     * active level is focused, because its index equals its row position.
     */
    public final void showGlassMenu ()
    {
        hideInfoBar ();
        hideOverlays ();
        menuContainer.removeAllViews ();
        int active = RecordingManager.getGlassLevel (this);
        for (int i = 0; i < 4; i++)
            addMenuItem ((i == active ? "\u2713   " : "       ") + RecordingManager.opacityLabels [i],
                    new app.ui.ActionRunnable (i, 0, this));
        addMenuItem ("\u2039   Back", new PlayerActionTask (this, 7));
        showMenu (active);
    }

    /**
     * Repository callback after channels are loaded or reloaded. It re-reads provider state, finds
     * the current channel again by key (or picks an initial one), and restarts playback only when
     * the stream URL changed, the activity is started and the intro is closed. An open browser
     * gets its group list rebuilt, falling back to "All channels" if the selected group vanished,
     * and an open guide refreshes.
     */
    @Override
    public final void onReady ()
    {
        refreshPreferences ();
        ChannelInfo changed = currentChannel == null ? null : channelStore.findChannel (currentChannel.url);
        if (changed == null) changed = pickInitialChannel ();
        // A reload that keeps the URL does not interrupt playback; a changed channel name alone
        // just replaces currentChannel.
        boolean playlistChanged = changed != null && (currentChannel == null || !currentChannel.epg.equals (changed.epg));
        currentChannel = changed;
        if (started && playlistChanged && introDialog == null)
            { hideStatus (); startPlayback (currentChannel); showOverlay (); }
        if (isShown (menuPanel))
        {
            hiddenGroups = ProviderStore.getHiddenSet (this, "live");
            // Both caches are cleared because hiddenGroups was just reloaded, so channelsInGroup
            // filters against the new set.
            filteredChannels = null; allChannelsSource = null;
            // Hidden groups are dropped, search goes first and the group editor last.
            // showChannelList builds the same layout.
            ArrayList groups = ProviderStore.sortByOrder (this, "live", groupEntries ());
            groups.removeAll (ProviderStore.getHiddenSet (this, "live"));
            groups.add (0, "\ud83d\udd0d  Search channels & shows");
            groups.add ("\u270e  Hide & reorder groups");
            groupNames = groups;
            groupAdapter.notifyDataSetChanged ();
            selectGroup (groupNames.contains (selectedGroup) ? selectedGroup : "All channels", false);
        }
        if (isShown (epgPanel)) epgGrid.refresh ();
    }

    /**
     * Opens the guide on the selected group's channels, or on the zapping list when the group is
     * empty or lacks the channel; if that list is empty too, nothing opens. The grid gets its
     * rows, the selected row (clamped), a slot-aligned window starting now, and the longest
     * catch-up range among its channels. The first visible row sits two above the selection:
     * selected row 10 gives first row 8, and row 1 gives 0.
     */
    public final void showGuide (ChannelInfo channel)
    {
        hideOverlays ();
        hideInfoBar ();
        hideChannelPanel ();
        List channels = channelsInGroup (selectedGroup);
        if (channels.isEmpty () || indexOfChannel (channels, channel) < 0) channels = currentChannelList ();
        if (channels.isEmpty ()) return;
        epgPanel.setVisibility (View.VISIBLE);
        updateRecordingState ();
        // Glass level 0 gives the small corner picture; any level above 0 keeps the picture full
        // size behind the see-through guide.
        setPlayerSize (!(RecordingManager.getGlassLevel (this) > 0));
        EpgGridView grid = epgGrid;
        int index = Math.max (0, indexOfChannel (channels, channel));
        grid.channels = channels;
        grid.replayDays = 0;
        for (ChannelInfo each: (List<ChannelInfo>) channels)
            grid.replayDays = Math.max (grid.replayDays, each.number);
        grid.selectedIndex = Math.max (0, Math.min (index, channels.size () - 1));
        long now = System.currentTimeMillis ();
        grid.windowStart = EpgGridView.floorToHalfHour (now);
        grid.focusTime = now;
        grid.firstVisibleRow = Math.max (0, grid.selectedIndex - 2);
        grid.clampScroll ();
        grid.updateCurrentProgramme ();
        grid.updateInfoPanel ();
        grid.invalidate ();
        epgGrid.requestFocus ();
    }

    /**
     * Recording-service callback, with the changed recording or null. If a recording now blocks
     * playback, an unwatchable one stops and releases the player and shows the banner, while a
     * watchable one restarts playback unless it is already being followed on that channel. With
     * null, if playback was held by a recording (recordingActive set, a released player that did
     * not fail, or the "rec" banner), the dialog closes and the deferred channel, or else the
     * current one, plays.
     */
    @Override
    public final void onResult (RecordingInfo changed)
    {
        if (!started) return;
        if (changed != null && isRecordingBlocking ())
        {
            ChannelInfo watched = currentRecordingChannel ();
            // Cancelling startPlaybackTask first stops a queued load from opening a connection
            // after the release.
            if (watched == null) { handler.removeCallbacks (startPlaybackTask); releasePlayer (); warnRecordingActive (); }
            else
            {
                String channelKey = watched.url;
                if (!recordingActive || currentChannel == null || !currentChannel.url.equals (channelKey))
                {
                    // The message appears only when the user is on the recorded channel or no
                    // channel is selected.
                    if (currentChannel == null || currentChannel.url.equals (channelKey))
                        showBanner ("\u25cf  Recording " + changed.channelLabel + " until "
                                + TimeFormat.formatTime (this, changed.getEndWithPadding ()), false);
                    hideStatus ();
                    // setKeepContentOnPlayerReset keeps the last picture on screen while the
                    // player is stopped and restarted.
                    playerView.setKeepContentOnPlayerReset (true);
                    if (currentChannel == null) playChannel (watched); else startPlayback (currentChannel);
                }
            }
        }
        else if (changed == null && (recordingActive || player == null && !playbackFailed
                || "rec".equals (errorBanner.getTag ())))
        {
            hideStatus (); if (activeDialog != null) activeDialog.dismiss ();
            playerView.setKeepContentOnPlayerReset (true);
            // pendingChannel is taken and cleared in one step, so it is played only once.
            ChannelInfo deferred = pendingChannel; pendingChannel = null; recordingActive = false;
            if (deferred != null) playChannel (deferred);
            else if (currentChannel != null) startPlayback (currentChannel);
        }
        if (isShown (epgPanel)) epgGrid.refresh ();
    }

    /**
     * Builds the phone and tablet pairing menu. When pairing is off there is a single Turn on row.
     * When it is on, the rows are the local address on port 8091, the PIN, a forget row when
     * paired tokens are stored, and Turn off. Back is always last, and focus starts on the first
     * row.
     */
    public final void showIpadMenu ()
    {
        hideInfoBar ();
        hideOverlays ();
        menuContainer.removeAllViews ();
        String label;
        PlayerActionTask action;
        if (!ProviderStore.getAppPrefs (this).getBoolean ("ipad_on", false))
        {
            label = "Turn on";
            action = new PlayerActionTask (this, 12);
        }
        else
        {
            String ip = WebSetupServer.localIpAddress ();
            addMenuItem ("Safari:  " + (ip == null ? "(no network)" : ip.concat (":8091")), new PlayerMenuTask (this, 19));
            String pin;
            // a pairing PIN stays valid for 10 minutes after it was last shown
            synchronized (AccountManager.class)
            {
                // Code that locks the same class sees the expiry check, the new PIN and the
                // failure reset as one step.
                if (AccountManager.pin == null || System.currentTimeMillis () > AccountManager.pinExpiresAt)
                {
                    // A new six-digit PIN from SecureRandom, zero-padded, so 4821 becomes
                    // "004821". The failure counter resets with it.
                    AccountManager.pin = String.format (Locale.US, "%06d", Integer.valueOf (new SecureRandom ().nextInt (1000000)));
                    AccountManager.pinFailures = 0;
                }
                // The expiry moves 600000 ms ahead every time the menu is shown, even when the PIN
                // is reused.
                AccountManager.pinExpiresAt = System.currentTimeMillis () + 600000L;
                pin = AccountManager.pin;
            }
            addMenuItem ("PIN:  " + pin + "   (10 min)", new PlayerMenuTask (this, 19));
            int tokens = ProviderStore.getAppPrefs (this).getStringSet ("ipad_tokens", Collections.emptySet ()).size ();
            if (tokens > 0) addMenuItem ("Forget paired devices  (" + tokens + ")", new PlayerActionTask (this, 13));
            label = "Turn off";
            action = new PlayerActionTask (this, 14);
        }
        addMenuItem (label, action);
        addMenuItem ("\u2039   Back", new PlayerActionTask (this, 7));
        showMenu (0);
    }

    /**
     * Repository message, ignored while stopped. A warning with no channels loaded becomes the
     * status banner with a Menu hint, because nothing else is on screen; other messages are
     * transient banners.
     */
    @Override
    public final void showMessage (String message, boolean warning)
    {
        if (!started) return;
        if (warning && channelStore.allChannels.isEmpty ())
            showStatus (message + "\n\nPress \u2630 (Menu) for Settings.");
        else showBanner (message, warning);
    }

    /**
     * Rebuilds the main menu each time it opens, so its labels show the current state of recents,
     * recording, favourites, picture mode, provider, skin, glass level, smooth motion, intro,
     * pairing, premium and updates. Rows appear only where they apply, and focus starts on the
     * first.
     */
    public final void showSettingsMenu ()
    {
        // refresh the movie and series catalogues when all logins have them cached
        for (int i = 0; i < 2; i++)
        {
            // Pass 0 checks cache files named login + "m" and pass 1 login + "s"; the same flag is
            // passed on to requestCatalog.
            boolean series = i == 1;
            ArrayList accounts = XtreamCatalog.listLogins (this);
            boolean cached = true;
            for (String session: (ArrayList<String>) accounts)
            {
                long age = RecordingManager.getVodCacheFile (this, session + (series ? "s" : "m")).lastModified ();
                // File.lastModified is 0 for a missing file, which maps to Long.MAX_VALUE and
                // clears cached, while any existing file leaves it true. So a refresh is requested
                // only when every login has a file for that pass.
                cached &= (age == 0 ? Long.MAX_VALUE : System.currentTimeMillis () - age) != Long.MAX_VALUE;
            }
            if (cached && !accounts.isEmpty ())
                XtreamCatalog.requestCatalog (this, series, new NoopLoadCallback ());
        }
        hideInfoBar ();
        hideOverlays ();
        menuContainer.removeAllViews ();

        // The first entry of recentChannels is the last-channel target, the same one zapPrevious
        // plays.
        ArrayList recents = recentChannels ();
        if (!recents.isEmpty ())
        {
            addMenuItem ("\u21a9  Last channel: " + ((ChannelInfo) recents.get (0)).name, new PlayerMenuTask (this, 6));
            addMenuItem ("Recent channels", new PlayerMenuTask (this, 15));
        }
        addMenuItem ("TV Guide", new PlayerMenuTask (this, 26));
        addMenuItem ("Channel list", new PlayerMenuTask (this, 27));
        addMenuItem ("Hide & reorder groups", new PlayerMenuTask (this, 28));
        if (XtreamCatalog.hasLogins (this))
        {
            addMenuItem ("Movies", new PlayerMenuTask (this, 29));
            addMenuItem ("Series", new PlayerActionTask (this, 0));
        }
        addMenuItem ("Streaming apps & search", new PlayerActionTask (this, 1));

        int saved = SearchIndex.loadSearchQueries (this).size ();
        addMenuItem ("Saved searches" + (saved > 0 ? "  (" + saved + ")" : "") + "   \u203a",
                new PlayerActionTask (this, 2));

        // Stop is offered for any running recording; Record now only when nothing is recording and
        // a channel is set.
        RecordingInfo active = RecordService.active;
        if (active != null)
            addMenuItem ("\u25a0  Stop recording " + active.channelLabel, new StopRecordingTask (this, active, 0));
        else if (currentChannel != null)
            addMenuItem ("\u25cf  Record now: " + currentChannel.name + "   \u203a", new PlayerMenuTask (this, 7));
        if (currentChannel != null)
            addMenuItem ("\u23f1  Record at a set time\u2026", new PlayerMenuTask (this, 8));
        int recordings = RecordingManager.loadRecordings (this).size ();
        addMenuItem ("Recordings" + (recordings > 0 ? "  (" + recordings + ")" : ""), new PlayerMenuTask (this, 9));

        addMenuItem ("Multi-view: 2, 4 or picture-in-picture   \u203a", new PlayerMenuTask (this, 10));

        ChannelInfo channel = currentChannel;
        if (channel != null)
        {
            String label = channelStore.favorites.contains (channel.url)
                    ? "Remove " + channel.name + " from Favorites" : "Add " + channel.name + " to Favorites";
            addMenuItem (label, new PlayerChannelAction (this, channel, 0));
        }

        if (channel != null)
            addMenuItem ("Picture size: " + ProviderStore.getAspectName (ProviderStore.getPictureMode (this, channel.url)),
                    new PlayerChannelAction (this, channel, 1));
        addMenuItem ("Reload channels & guide", new PlayerMenuTask (this, 11));
        int accounts = ProviderStore.getProviderCount (this);
        String account = "Provider: " + ProviderStore.getProviderName (this, ProviderStore.getActiveProvider (this))
                + (accounts > 1 ? "   (" + accounts + " saved)" : "") + "   \u203a";
        addMenuItem (account, new PlayerMenuTask (this, 12));
        addMenuItem ("Skin: " + Skin.getSkin (this).label + "   \u203a", new PlayerMenuTask (this, 13));
        addMenuItem ("See-through menus: " + RecordingManager.opacityLabels [RecordingManager.getGlassLevel (this)] + "   \u203a",
                new PlayerMenuTask (this, 14));
        // The display's refresh rate is rounded, so 59.94 Hz shows as 60.
        boolean smooth = getApplicationContext ().getSharedPreferences ("app", MODE_PRIVATE).getBoolean ("smooth_motion", false);
        addMenuItem ("Smooth motion: " + (smooth
                ? "on  (TV at " + Math.round (getWindowManager ().getDefaultDisplay ().getRefreshRate ()) + " Hz)" : "off"),
                new PlayerMenuTask (this, 16));
        addMenuItem ("Intro at start: " + (getApplicationContext ().getSharedPreferences ("app", MODE_PRIVATE).getBoolean ("intro", true)
                ? "on" : "off"), new PlayerMenuTask (this, 17));
        addMenuItem ("iPad & phone" + (getApplicationContext ().getSharedPreferences ("app", MODE_PRIVATE).getBoolean ("ipad_on", false)
                ? ": on" : "") + "   \u203a", new PlayerMenuTask (this, 19));
        if (channelStore.multiProvider) addMenuItem ("Settings   \u203a", new PlayerMenuTask (this, 20));
        else addMenuItem ("Settings", new PlayerMenuTask (this, 21));

        // The premium row appears only when a server URL is set. States 1, 2 and 3 pick the trial,
        // active and plain labels, and any other state gets the trial prompt; with one day left
        // the text reads "1 day".
        if (!PremiumApi.serverUrl (this).isEmpty ())
        {
            String label;
            int state = PremiumApi.accessState (this) - 1;
            if (state == 1)
            {
                int left = PremiumApi.trialDaysLeft (this);
                label = "Free trial: " + left + (left == 1 ? " day" : " days") + " left \u2013 get Premium   \u203a";
            }
            else if (state == 2)
                label = "lifetime".equals (PremiumApi.prefs (this).getString ("plan", ""))
                        ? "Behemoth Premium: yours to keep   \u203a" : "Behemoth Premium: on   \u203a";
            else if (state == 3) label = "Behemoth Premium   \u203a";
            else label = "Free trial \u2013 get Premium   \u203a";
            addMenuItem (label, new PlayerMenuTask (this, 22));
        }

        addMenuItem ("About & licenses", new PlayerMenuTask (this, 23));

        if (!UpdateManager.getStringResource (this, "update_url").isEmpty ())
            addMenuItem ("Check for updates   (you have " + UpdateManager.extractVersion (UpdateManager.getAppVersion (this)) + ")",
                    new PlayerMenuTask (this, 24));

        addMenuItem ("Exit", new PlayerMenuTask (this, 25));
        showMenu (0);
    }

    /**
     * Repository callback; redraws the visible overlays and refreshes an open guide so new guide
     * data appears.
     */
    @Override
    public final void onIdle ()
    {
        refreshOverlays ();
        if (isShown (epgPanel)) epgGrid.refresh ();
    }

    /**
     * Opens the group and channel browser. It reloads the hidden groups, rebuilds the group list,
     * falls back to "All channels" when the saved group is hidden or gone, and selects that group
     * with focus. When the group is empty, focus goes to its row in the group list instead. The
     * 30-second hide timer starts.
     */
    public final void showChannelList ()
    {
        hideInfoBar ();
        hideChannelPanel ();
        hiddenGroups = ProviderStore.getHiddenSet (this, "live");
        filteredChannels = null; allChannelsSource = null;
        ArrayList groups = ProviderStore.sortByOrder (this, "live", groupEntries ());
        groups.removeAll (ProviderStore.getHiddenSet (this, "live"));
        groups.add (0, "\ud83d\udd0d  Search channels & shows");
        groups.add ("\u270e  Hide & reorder groups");
        groupNames = groups;
        if (!groups.contains (selectedGroup)) selectedGroup = "All channels";
        groupAdapter.notifyDataSetChanged ();
        menuPanel.setVisibility (View.VISIBLE);
        selectGroup (selectedGroup, true);
        if (groupChannels.isEmpty ()) focusRow (groupList, groupNames.indexOf (selectedGroup));
        restartHideTimer ();
    }

    /**
     * Routes every remote key by what is on screen, most specific layer first: intro, recents
     * panel, guide, side menu, channel browser, then the bare player. Volume, home and power
     * always pass through to the system. Actions fire on the first down event, and in the bare
     * player every key-up is consumed.
     */
    @Override
    public final boolean dispatchKeyEvent (KeyEvent event)
    {
        int keyCode = event.getKeyCode ();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_HOME
            || keyCode == KeyEvent.KEYCODE_POWER) return super.dispatchKeyEvent (event);

        // a key that was pressed before a screen changed is swallowed until it is released,
        // so its repeats don't act on the new screen
        boolean down = event.getAction () == KeyEvent.ACTION_DOWN;
        boolean press = down && event.getRepeatCount () == 0;
        // Example: OK in the bare player opens the channel list on its press and stores OK's code
        // in lastCode. Its repeats and its release are then swallowed, and the next fresh press of
        // any key clears lastCode.
        if (press) lastCode = -1; else if (keyCode == lastCode) { if (!down) lastCode = -1; return true; }

        // the intro is on screen: any key acknowledges it and is swallowed, so it can't reach a menu behind
        if (introDialog != null) { if (press) { lastCode = keyCode; if (introDialog.cancel ()) introDialog.action.run (); } return true; }

        // While the intro is closed, its follow-up action runs only when cancel() returns true.
        if (channelHistoryPanel.container.getVisibility () == View.VISIBLE)
        {
            // Back, fast-forward and Menu close the panel; rewind closes it and toggles to the
            // previous channel.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MENU) { if (press) channelHistoryPanel.hide (); return true; }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { if (press) { channelHistoryPanel.hide (); zapPrevious (); } return true; }
            // keeps the panel open while it is used
            View panel = channelHistoryPanel.container;
            ActionRunnable hide = channelHistoryPanel.hideTask;
            panel.removeCallbacks (hide);
            panel.postDelayed (hide, 12000L);
            // Up and down stop here without reaching the panel's views, and other keys go on to
            // the focused view.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true;
            return super.dispatchKeyEvent (event);
        }

        // The guide handles keys only while the side panel is closed, so a programme menu opened
        // over the guide gets Back and Menu itself. Back closes the guide, and Menu opens the
        // programme menu for the selected row.
        if (isShown (epgPanel) && !isShown (channelPanel))
        {
            if (keyCode == KeyEvent.KEYCODE_BACK) { if (press) hideGuide (); return true; }
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                if (press)
                {
                    EpgGridView grid = epgGrid;
                    if (grid.listener != null && !grid.channels.isEmpty ())
                    {
                        EpgCallback listener = grid.listener;
                        // The listener's owner is cast back to PlayerActivity, and the selected
                        // row, programme and slot times are read from the grid.
                        ChannelInfo channel = (ChannelInfo) grid.channels.get (grid.selectedIndex);
                        ((PlayerActivity) listener.owner).showProgrammeMenu (channel, grid.currentProgramme,
                                grid.currentStart, grid.currentEnd);
                    }
                }
                return true;
            }
            return super.dispatchKeyEvent (event);
        }
        if (isShown (channelPanel))
        {
            // In the side menu only Back and Menu are handled here, and both close it; navigation
            // and OK go to the menu rows.
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU)
                return super.dispatchKeyEvent (event);
            if (press) hideChannelPanel ();
            return true;
        }
        if (isShown (menuPanel))
        {
            if (keyCode == KeyEvent.KEYCODE_BACK) { if (press) hideOverlays (); return true; }
            // Menu in the browser toggles menuChannel's favourite (a null channel does nothing).
            // Every other key restarts the 30-second hide timer.
            if (keyCode == KeyEvent.KEYCODE_MENU) { if (press) toggleFavorite (menuChannel); return true; }
            restartHideTimer (); return super.dispatchKeyEvent (event);
        }

        // From here on only the bare player is on screen, and only down events act.
        if (!down) return true;
        if (press) lastCode = keyCode;
        // After a failed stream, OK or play/pause retries the current channel, before any other
        // meaning of those keys.
        if (playbackFailed && currentChannel != null
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) { hideStatus (); startPlayback (currentChannel); return true; }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (press)
                {
                    // The first BACK hides the info bar if it is visible, without starting the
                    // countdown; otherwise it shows the hint. A second BACK within 2500 ms exits.
                    long now = System.currentTimeMillis ();
                    if (isShown (infoBar)) hideInfoBar ();
                    else if (now - lastBackPress < 2500) finish ();
                    else { lastBackPress = now; showBanner ("Press BACK again to exit", false); }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            // Up and channel-up move forward through the zapping list and down and channel-down
            // move back; zap wraps at both ends.
            case KeyEvent.KEYCODE_CHANNEL_UP:   if (press) zap (1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN: if (press) zap (-1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: if (press) showChannelList (); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_GUIDE:        if (press) showGuide (currentChannel); return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
            case KeyEvent.KEYCODE_MEDIA_REWIND: if (press) zapPrevious (); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: if (press) showRecentChannels (); return true;
            case KeyEvent.KEYCODE_MENU:         if (press) showSettingsMenu (); return true;
            case KeyEvent.KEYCODE_INFO:         if (press) showOverlay (); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (press && player != null && currentChannel != null)
                {
                    // Pausing keeps the player. Resuming restarts a live channel's stream instead
                    // of continuing from the paused point, except when following a recording whose
                    // player is ready.
                    if (player.isPlaying ())
                    {
                        player.setPlayWhenReady (false);
                        showStatus ("\u275a\u275a  Paused");
                    }
                    else
                    {
                        hideStatus ();
                        if (recordingActive && player.getPlaybackState () == Player.STATE_READY)
                            player.play (); // watch the recording where paused
                        else startPlayback (currentChannel);
                    }
                }
                return true;
            default:
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                {
                    if (press)
                    {
                        int digit = keyCode - KeyEvent.KEYCODE_0;
                        // Example: typing 1, 2, 3, 4, 5, 6 quickly shows 12345 and then 6 alone.
                        // Each digit restarts the 1800 ms wait before digitEntryTask runs.
                        if (digitBuffer.length () >= 5) digitBuffer.setLength (0);
                        digitDisplay.setText (digitBuffer.append (digit));
                        digitDisplay.setVisibility (View.VISIBLE);
                        handler.removeCallbacks (digitEntryTask);
                        handler.postDelayed (digitEntryTask, 1800);
                    }
                    return true;
                }
        }
        return super.dispatchKeyEvent (event);
    }

    /**
     * Builds the menu for one guide slot from start to end; programme may be null. An airing slot
     * offers Watch, an ended slot on a catch-up channel offers Replay, and a slot not yet ended
     * offers recording, or stop or cancel if a recording already matches it. Recordings and Main
     * menu follow. An airing slot focuses the second row, the first recording action, not Watch.
     */
    public final void showProgrammeMenu (ChannelInfo channel, TitleKey programme, long start, long end)
    {
        long now = System.currentTimeMillis ();
        // Without programme data, the channel name serves as the title.
        String title = programme != null ? programme.rawTitle : channel.name;
        menuContainer.removeAllViews ();
        if (end > now && start <= now)
            addMenuItem ("\u25b6  Watch " + channel.name, new PlayerChannelAction (this, channel, 2));
        if (end <= now && channel.number > 0)
            addMenuItem ("\u21ba  Replay " + title, new PlaybackTask (this, channel, programme, start, end, 0));
        if (end > now)
        {
            RecordingInfo recording = RecordingManager.findOverlapping (this, channel.url, start, end);
            // Quick recording needs programme data, while the set-times row is offered even
            // without it.
            if (recording == null && programme != null)
                addMenuItem (start <= now ? "\u25cf  Record until " + TimeFormat.formatTime (this, end)
                        : "\u25cf  Record  " + TimeFormat.formatRange (this, start, end),
                        new PlaybackTask (this, channel, title, start, end, 2));
            // For a recording that matches the slot, one already running shows Stop and a
            // scheduled one shows Cancel.
            if (recording == null)
                addMenuItem ("\u23f1  Record, set the times\u2026", new PlaybackTask (this, channel, programme, start, end, 1));
            else
                addMenuItem (RecordingManager.isActivelyRecording (recording) ? "\u25a0  Stop recording" : "\u2717  Cancel recording",
                        new StopRecordingTask (this, recording, 1));
        }
        int recordings = RecordingManager.loadRecordings (this).size ();
        addMenuItem ("Recordings" + (recordings > 0 ? "  (" + recordings + ")" : ""), new PlayerActionTask (this, 17));
        addMenuItem ("Main menu   \u203a", new PlayerActionTask (this, 18));
        showMenu (end > now && start <= now ? 1 : 0);
    }

    /**
     * Shows the recents panel, or a message when there are no earlier channels. Other overlays
     * close first. The panel is coloured, brought to the front, scrolled to the top and set to
     * hide after 12 s, and dispatchKeyEvent re-arms that timeout on each key. A task for the panel
     * is posted 40 ms later, after layout.
     */
    public final void showRecentChannels ()
    {
        ArrayList recents = recentChannels ();
        if (recents.isEmpty ())
        {
            showBanner ("No earlier channels yet", false);
            return;
        }
        hideInfoBar ();
        hideOverlays ();
        hideChannelPanel ();
        RecentChannelsPanel panel = channelHistoryPanel;
        panel.items = recents;
        panel.adapter.notifyDataSetChanged ();
        View view = panel.container;
        view.setBackgroundColor (RecordingManager.getBackgroundColor (panel.activity));
        view.setVisibility (View.VISIBLE);
        view.bringToFront ();
        RecyclerView list = panel.recyclerView;
        list.scrollToPosition (0);
        ActionRunnable hide = panel.hideTask;
        view.removeCallbacks (hide);
        view.postDelayed (hide, 12000L);
        list.postDelayed (new app.ui.ActionRunnable (8, 1, panel), 40L);
    }

    /**
     * Shows the recording banner when a recording blocks live TV and its channel cannot be
     * watched. While the guide, side menu or browser is visible it hides the banner instead, and
     * their close paths call updateRecordingState to bring it back. The "rec" tag lets onResult
     * tell that the banner came from a recording.
     */
    public final void warnRecordingActive ()
    {
        RecordingInfo recording = RecordService.active;
        if (recording == null) return;
        if (currentRecordingChannel () != null) return;
        if (!isShown (epgPanel) && !isShown (channelPanel) && !isShown (menuPanel))
        {
            showStatus ("\u25cf  Recording " + recording.channelLabel + " until " + TimeFormat.formatTime (this, recording.getEndWithPadding ())
                    + "\nYour plan allows 1 stream at a time, so live TV is paused until it finishes.\n\n\u2630 \u2192 Stop recording to watch now, or \u2630 \u2192 Recordings.");
            errorBanner.setTag ("rec");
            return;
        }
        hideStatus ();
    }

    /**
     * Inflates one row into menuContainer with a click listener that wraps the action. Menus are
     * built by clearing menuContainer, adding rows in order, then calling showMenu.
     */
    public final void addMenuItem (String label, Runnable action)
    {
        TextView item = (TextView) getLayoutInflater ().inflate (R.layout.item_menu, menuContainer, false);
        item.setText (label);
        item.setOnClickListener (new ClickHandler2 (this, action, 6));
        menuContainer.addView (item);
    }

    /**
     * The "retry" tag is set after showStatus, because showStatus clears the tag first; reversing
     * the two lines would lose it.
     */
    public final void showRetryStatus (String message)
    {
        showStatus (message);
        errorBanner.setTag ("retry");
    }

    /**
     * The repository's group names with Streaming first, and Movies and Series before it when an
     * Xtream login exists. Each add goes to index 0, so the result starts Movies, Series,
     * Streaming.
     */
    public final ArrayList groupEntries ()
    {
        ArrayList entries = new ArrayList (channelStore.groupNames ());
        entries.add (0, "\u25b6  Streaming apps & search");
        if (XtreamCatalog.hasLogins (this))
        {
            entries.add (0, "\ud83d\udcfa  Series");
            entries.add (0, "\ud83c\udfac  Movies");
        }
        return entries;
    }

    /**
     * Shows the persistent banner with its tag cleared, so an untagged banner is a plain status
     * such as "Paused".
     */
    public final void showStatus (String message)
    {
        errorBanner.setTag (null);
        errorBanner.setText (message);
        errorBanner.setVisibility (View.VISIBLE);
    }

    /**
     * Applies the skin background to the panels and the guide, drops the menu's fade background
     * while a see-through level is active, and builds the rounded now-playing card. With glass on,
     * the card's alpha is the level's background alpha plus 0x20, capped at 230, over the guide
     * background colour: alpha 200 becomes 230 rather than 232, and alpha 100 becomes 132.
     */
    public final void applyTheme ()
    {
        int background = RecordingManager.getBackgroundColor (this);
        View[] panels = { channelPanel, findViewById (R.id.menu_groups),
                findViewById (R.id.menu_channels), findViewById (R.id.epg_left), epgGrid };
        for (View panel: panels) panel.setBackgroundColor (background);
        epgGrid.loadThemeColors ();

        if (RecordingManager.getGlassLevel (this) > 0)
            menuPanel.setBackground (null);
        else menuPanel.setBackgroundResource (R.drawable.menu_fade);

        GradientDrawable card = new GradientDrawable ();
        card.setColor (RecordingManager.getGlassLevel (this) > 0
                ? ((Math.min (230, RecordingManager.backgroundAlphas [RecordingManager.getGlassLevel (this)] + 0x20) << 24)
                        | (Skin.resolveColor (this, R.attr.guideBackground) & 0xFFFFFF))
                : Skin.resolveColor (this, R.attr.panel));
        card.setCornerRadius (dpToPx (16));
        card.setStroke (dpToPx (1), 0x22FFFFFF);
        nowPlayingPanel.setBackground (card);
    }

    /**
     * Switches the active provider by rebuilding the activity, after cancelling all posted tasks
     * and releasing the player. The current channel is saved as the target provider's last_channel
     * when it belongs to that provider or the target is "all", so the new session starts there.
     * Then the repository resets and recreate runs the full lifecycle again.
     */
    public final void switchProvider (String provider, String name)
    {
        handler.removeCallbacksAndMessages (null);
        releasePlayer ();
        if (currentChannel != null && ("all".equals (provider) || provider.equals (currentChannel.tag)))
            ProviderStore.getProviderPrefs (this, provider).edit ().putString ("last_channel", currentChannel.url).apply ();
        ProviderStore.setActiveProvider (this, provider);
        channelStore.resetAndRefresh ();
        Toast.makeText (this, "Switching to " + name + "\u2026", Toast.LENGTH_SHORT).show ();
        recreate ();
    }

    /**
     * Offers to stop the running recording and watch channel instead, while Keep recording just
     * closes the dialog. A previous dialog is dismissed first so only one exists, and activeDialog
     * tracks it for onPause and onResult. Nothing shows when no recording runs or the activity is
     * finishing. With autoClose, an ActionRunnable bound to the dialog runs after 30 s.
     */
    public final void showRecordingConflict (ChannelInfo channel, boolean autoClose)
    {
        RecordingInfo recording = RecordService.active;
        if (recording == null || isFinishing ()) return;
        if (activeDialog != null) activeDialog.dismiss ();
        AlertDialog dialog = new AlertDialog.Builder (this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle ("\u25cf  Recording " + recording.channelLabel + " until " + TimeFormat.formatTime (this, recording.getEndWithPadding ()))
                .setMessage ("Your plan allows 1 stream at a time, so only the channel being recorded can be watched meanwhile.")
                .setPositiveButton ("Keep recording", null)
                .setNegativeButton ("\u25a0 Stop it, watch " + channel.name, new ActionClickListener (this, recording, channel, 2)).create ();
        activeDialog = dialog;
        dialog.setOnDismissListener (new DialogDismissListener (this, dialog));
        dialog.show ();
        if (autoClose) handler.postDelayed (new ActionRunnable (dialog, 12), 30000L);
    }

    /**
     * Resets per-provider state only when the active provider changed since the last call. The
     * provider's prefs replace prefs, the three channel fields are cleared, and the saved group
     * and hidden set are reloaded, so onStart, onResume and onReady then pick a channel afresh.
     */
    public final void refreshPreferences ()
    {
        String provider = ProviderStore.getActiveProvider (this);
        if (provider.equals (profileKey)) return;
        profileKey = provider;
        SharedPreferences preferences = prefs = ProviderStore.getActiveProviderPrefs (this);
        menuChannel = null;
        previousChannel = null;
        currentChannel = null;
        selectedGroup = preferences.getString ("group", "All channels");
        hiddenGroups = ProviderStore.getHiddenSet (this, "live");
        filteredChannels = null; allChannelsSource = null;
    }

    /**
     * Plays the current or initial channel, or shows a loading status when none exists yet;
     * onReady starts playback once channels arrive. refreshTask is then queued for 30 s and
     * reloadTask for 2 s, each removed first so repeated calls do not stack.
     */
    public final void startPlaybackFlow ()
    {
        if (currentChannel == null) currentChannel = pickInitialChannel ();
        if (currentChannel != null)
        {
            startPlayback (currentChannel);
            showOverlay ();
        }
        else showStatus ("Loading channels\u2026");

        handler.removeCallbacks (refreshTask);
        handler.postDelayed (refreshTask, 30000);
        handler.removeCallbacks (reloadTask);
        handler.postDelayed (reloadTask, 2000);
    }

    /**
     * Flips a favourite and reports the change. When the browser shows Favorites and no search is
     * open, the list is rebuilt because the channel may have left it. Focus stays at the same
     * position, clamped: removing the third of three focuses the new second, and an empty list
     * moves focus to the group's row. Group rows get a "count" update in every case.
     */
    public final void toggleFavorite (ChannelInfo channel)
    {
        if (channel == null) return;
        boolean added = channelStore.toggleFavorite (channel.url);
        showBanner (added ? "\u2605  " + channel.name + " added to Favorites" : channel.name + " removed from Favorites", false);
        if (!isShown (menuPanel)) return;
        if (searchQuery == null && "\u2605 Favorites".equals (selectedGroup))
        {
            int index = indexOfChannel (groupChannels, channel);
            selectGroup (selectedGroup, false);
            if (!groupChannels.isEmpty ()) focusRow (channelList, Math.min (Math.max (index, 0), groupChannels.size () - 1));
            else focusRow (groupList, groupNames.indexOf (selectedGroup));
        }
        else channelAdapter.notifyItemRangeChanged (0, channelAdapter.getItemCount (), "dyn");
        groupAdapter.notifyItemRangeChanged (0, groupNames.size (), "count");
    }

    /**
     * Interactions with the browser call this, so it closes 30 s after its last use.
     */
    public final void restartHideTimer ()
    {
        handler.removeCallbacks (hideMenuTask);
        handler.postDelayed (hideMenuTask, 30000);
    }

    /**
     * Fills the now-playing card from the guide. Minutes left are rounded down but shown as at
     * least 1, so 30 s left reads "1 min left". The description hides when it is empty, and the
     * next line hides when there is no next programme.
     */
    public final void showNowNext (ChannelInfo channel)
    {
        long now = System.currentTimeMillis ();
        TitleKey current = channelStore.guide.currentAt (channel, now);
        TitleKey next = channelStore.guide.nextAfter (channel, now);
        nowPlayingPanel.setVisibility (View.VISIBLE);
        if (current == null)
        {
            nowTitle.setText (channel.name);
            nowTime.setText ("No programme information" + channelSubtitle (channel));
            nowDescription.setVisibility (View.GONE);
        }
        else
        {
            nowTitle.setText (current.rawTitle);
            nowTime.setText (TimeFormat.formatRange (this, current.timestamp, current.expiresAt)
                    + "   \u00b7   " + Math.max (1L, (current.expiresAt - now) / 60000L) + " min left"
                    + channelSubtitle (channel));
            nowDescription.setText (current.subtitle);
            nowDescription.setVisibility (current.subtitle.isEmpty () ? View.GONE : View.VISIBLE);
        }
        nextProgramme.setText (next == null ? ""
                : "Next   " + TimeFormat.formatTime (this, next.timestamp) + "   " + next.rawTitle);
        nextProgramme.setVisibility (next == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the repository's list for a group, except that "All channels" with hidden groups
     * gets a filtered copy. The copy is rebuilt only when the repository returns a different list
     * object, compared by identity, so allChannelsSource must be nulled whenever hiddenGroups
     * changes. Other groups return the repository's own list, which is why selectGroup copies it.
     */
    public final List channelsInGroup (String groupName)
    {
        // "All channels" leaves out the hidden groups; the filtered copy is kept until the source list changes
        List channels = channelStore.channelsInGroup (groupName);
        if ("All channels".equals (groupName) && !hiddenGroups.isEmpty ())
        {
            if (channels != allChannelsSource)
            {
                ArrayList filtered = new ArrayList (channels.size ());
                for (ChannelInfo channelInfo: (List<ChannelInfo>) channels)
                    if (!hiddenGroups.contains (channelInfo.group)) filtered.add (channelInfo);
                filteredChannels = filtered; allChannelsSource = channels;
            }
            return filteredChannels;
        }
        return channels;
    }

    /**
     * Converts dp to whole pixels with the display density: 40 dp at density 2.625 gives 105 px.
     */
    public final int dpToPx (float dp)
    { return Math.round (dp * getResources ().getDisplayMetrics ().density); }

    /**
     * Steps through the zapping list, wrapping at both ends; if the current channel is not in the
     * list, the first channel plays. Adding size before the last modulo handles negative steps:
     * with 5 channels, index 0 and step -1 give (-1 % 5) + 5 = 4, and index 4 with step 1 gives 0
     * + 5 = 5, then 5 % 5 = 0.
     */
    public final void zap (int step)
    {
        List channels = currentChannelList ();
        int size = channels.size ();
        if (size == 0) return;
        int index = indexOfChannel (channels, currentChannel);
        if (index < 0) index = 0; else index = (index + step) % size + size;
        playChannel ((ChannelInfo) channels.get (index % size));
    }

    /**
     * Wires views and state once per instance. The skin is applied before super.onCreate and
     * setContentView, so inflated views use its theme. The activity registers with the
     * repository's pendingList and the recording observers, guarded against duplicates, and
     * onDestroy removes both. The intro and the task posted after 15 s run only on a fresh start,
     * not after a restore.
     */
    @Override
    public final void onCreate (Bundle savedInstanceState)
    {
        Skin.applyTheme (this);
        super.onCreate (savedInstanceState);
        channelStore = ChannelRepository.getInstance (this);
        prefs = ProviderStore.getActiveProviderPrefs (this);
        profileKey = ProviderStore.getActiveProvider (this);
        setContentView (R.layout.activity_player);

        playerView = findViewById (R.id.player_view);
        // The player view takes no focus, so D-pad focus stays on the menus and lists.
        playerView.setFocusable (false);
        playerView.setDescendantFocusability (ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        errorBanner = findViewById (R.id.status_text);
        messageBanner = findViewById (R.id.message_banner);
        digitDisplay = findViewById (R.id.digit_display);
        infoBar = findViewById (R.id.info_bar);
        logoView = findViewById (R.id.info_logo);
        titleText = findViewById (R.id.info_title);
        programmeText = findViewById (R.id.info_programme);
        nextText = findViewById (R.id.info_next);
        clockText = findViewById (R.id.info_clock);
        progressBar = findViewById (R.id.info_progress);

        menuPanel = findViewById (R.id.menu_panel);
        groupList = findViewById (R.id.group_list);
        channelList = findViewById (R.id.channel_list);
        subtitleText = findViewById (R.id.group_subtitle);
        nowPlayingPanel = findViewById (R.id.now_playing);
        nowTitle = findViewById (R.id.now_title);
        nowTime = findViewById (R.id.now_time);
        nowDescription = findViewById (R.id.now_description);
        nextProgramme = findViewById (R.id.next_programme);

        epgPanel = findViewById (R.id.epg_panel);
        epgGrid = findViewById (R.id.epg_grid);
        // selected text views scroll their text when it is too long
        for (TextView line: new TextView [] {titleText, programmeText, nextText, nextProgramme, programmeTitle = findViewById (R.id.epg_hint)})
            line.setSelected (true);
        channelLabel = findViewById (R.id.channel_count);
        programmeTime = findViewById (R.id.group_status);
        programmeDescription = findViewById (R.id.epg_info);
        channelPanel = findViewById (R.id.channel_panel);
        menuContainer = findViewById (R.id.menu_container);
        searchBox = findViewById (R.id.search_box);
        searchBox.addTextChangedListener (new DelayedSearchWatcher (this, 1));
        searchBox.setOnEditorActionListener (new ActivityEditorListener (this, 1));
        RecordingManager.attachKeypad (this, new ActivityKeyListener (this, 2), searchBox,
                new PlayerMenuTask (this, 18), true);

        // Only errors are logged from media3.
        androidx.media3.common.util.Log.setLogLevel (androidx.media3.common.util.Log.LOG_LEVEL_ERROR);
        if (getApplicationContext ().getSharedPreferences ("app", MODE_PRIVATE).getBoolean ("ipad_on", false))
            IpadService.startService (this);

        applyTheme ();

        groupList.setLayoutManager (new LinearLayoutManager (this));
        groupList.setAdapter (groupAdapter);
        // Item animators are off, so payload updates redraw rows in place without animation.
        groupList.setItemAnimator (null);
        channelList.setLayoutManager (new LinearLayoutManager (this));
        channelList.setAdapter (channelAdapter);
        channelList.setItemAnimator (null);

        EpgGridView grid = epgGrid;
        ChannelRepository store = channelStore;
        EpgCallback callback = new EpgCallback (this, 25);
        grid.guide = store;
        grid.listener = callback;

        // The recents panel gets the repository and a PlayerItemConsumer bound to this activity.
        channelHistoryPanel = new RecentChannelsPanel (this, store, new PlayerItemConsumer (this));
        selectedGroup = prefs.getString ("group", "All channels");
        hiddenGroups = ProviderStore.getHiddenSet (this, "live");
        filteredChannels = null; allChannelsSource = null;

        if (!channelStore.pendingList.contains (this)) channelStore.pendingList.add (this);
        if (!RecordService.observers.contains (this)) RecordService.observers.add (this);

        // Recordings are scheduled again every time the activity is created.
        RecordingManager.rescheduleRecordings (this);

        if (savedInstanceState == null && channelStore.hasEnabledProvider ()
            && getApplicationContext ().getSharedPreferences ("app", MODE_PRIVATE).getBoolean ("intro", true))
            { introDialog = new IntroDialog (this, new PlayerActionTask (this, 3)); }
        if (savedInstanceState == null) handler.postDelayed (new PlayerActionTask (this, 9), 15000);
    }

    /**
     * Unregisters from the repository and the recording observers, drops every task on the handler,
     * ends the search worker and releases the player, so no posted task runs against the destroyed
     * activity.
     */
    @Override
    public final void onDestroy ()
    {
        channelStore.pendingList.remove (this);
        RecordService.observers.remove (this);
        handler.removeCallbacksAndMessages (null);
        searchExecutor.shutdownNow ();
        releasePlayer ();
        super.onDestroy ();
    }

    /**
     * Closes the intro, clears started, stops the periodic refresh and reload, and releases the
     * player; onStart builds them up again.
     */
    @Override
    public final void onStop ()
    {
        if (introDialog != null) { introDialog.cancel (); introDialog = null; }
        super.onStop ();
        started = false;
        handler.removeCallbacks (refreshTask);
        handler.removeCallbacks (reloadTask);
        releasePlayer ();
    }

    /**
     * Fills the info bar with the number, name, provider suffix, a REC marker while a recording is
     * followed, the logo, the current programme with its progress in thousandths, the next
     * programme and the clock.
     */
    public final void updateInfoBar ()
    {
        ChannelInfo channel = currentChannel;
        if (channel == null) return;
        long now = System.currentTimeMillis ();

        titleText.setText (channel.index + "   " + channel.name + channelSubtitle (channel)
                + (recordingActive && RecordService.active != null ? "   \u25cf  REC" : ""));
        loadLogo (logoView, channel.icon);

        TitleKey current = channelStore.guide.currentAt (channel, now);
        TitleKey next = channelStore.guide.nextAfter (channel, now);
        if (current != null)
        {
            programmeText.setText (TimeFormat.formatRange (this, current.timestamp, current.expiresAt)
                    + "    " + current.rawTitle);
            progressBar.setVisibility (View.VISIBLE);
            progressBar.setProgress (programmeProgress (current, now));
        }
        else
        {
            programmeText.setText ("No programme information");
            progressBar.setVisibility (View.INVISIBLE);
        }
        nextText.setText (next == null ? "" : "Next   " + TimeFormat.formatTime (this, next.timestamp)
                + "    " + next.rawTitle);
        clockText.setText (TimeFormat.formatTime (this, now));
    }

    /** The list being zapped through: the selected group if it holds the current channel, else all channels. */
    public final List currentChannelList ()
    {
        // The fallback is channelStore.allChannels, not the filtered "All channels" list, so
        // channels in hidden groups are included in it.
        List list = channelsInGroup (selectedGroup);
        return !list.isEmpty () && (currentChannel == null || indexOfChannel (list, currentChannel) >= 0)
                ? list : channelStore.allChannels;
    }

    /**
     * Scrolls so the row sits near the middle (half the list height minus 40 dp), then focuses it
     * in a task posted 40 ms later. Rows outside 0..count-1, or a list without an adapter, are
     * ignored, so -1 from indexOf does nothing.
     */
    public final void focusRow (RecyclerView view, int row)
    {
        RecyclerView.Adapter adapter = view.getAdapter ();
        if (adapter != null && row >= 0 && row < adapter.getItemCount ())
        {
            ((LinearLayoutManager) view.getLayoutManager ()).scrollToPositionWithOffset (row,
                    Math.max (0, view.getHeight () / 2 - dpToPx (40)));
            view.postDelayed (new ViewFocusTask (this, view, row, 8, 3), 40L);
        }
    }

    public final void hideInfoBar ()
    {
        handler.removeCallbacks (hideBannerTask);
        infoBar.setVisibility (View.GONE);
    }

    /**
     * Closing the guide restores the full-size picture and lets the recording banner return.
     */
    public final void hideGuide ()
    {
        epgPanel.setVisibility (View.GONE);
        setPlayerSize (false);
        updateRecordingState ();
    }

    /**
     * Focus returns to the guide when it lies underneath the panel.
     */
    public final void hideChannelPanel ()
    {
        channelPanel.setVisibility (View.GONE);
        if (isShown (epgPanel)) epgGrid.requestFocus ();
        updateRecordingState ();
    }

    /**
     * Both hide timers are cancelled, so neither fires on a later opening of the browser.
     */
    public final void hideOverlays ()
    {
        handler.removeCallbacks (hideMenuTask);
        handler.removeCallbacks (hideOverlayTask);
        menuPanel.setVisibility (View.GONE);
    }

    public final void hideStatus ()
    {
        errorBanner.setVisibility (View.GONE);
        errorBanner.setTag (null);
    }

    /** Jumps to the channel watched before this one, so two channels toggle with it. */
    public final void zapPrevious ()
    {
        ArrayList recents = recentChannels ();
        if (recents.isEmpty ()) { showBanner ("No earlier channel yet", false); return; }
        playChannel ((ChannelInfo) recents.get (0));
    }

    /**
     * Runs the search at once, dropping the pending debounce, with searchPending set first.
     */
    public final void searchNow ()
    {
        handler.removeCallbacks (searchDebounceTask);
        searchPending = true;
        runSearch ();
    }

    /**
     * Handles multi-view's result (request code 7) by playing the returned channel when it exists
     * and differs from the current one.
     */
    @Override
    public final void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        if (requestCode == 7 && resultCode == RESULT_OK && data != null)
        {
            ChannelInfo result = channelStore.findChannel (data.getStringExtra ("result_channel"));
            if (result != null && (currentChannel == null || !result.url.equals (currentChannel.url)))
                playChannel (result);
        }
    }

    /**
     * Stops everything tied to playback: started is cleared, the conflict dialog closes, a
     * deferred channel is forgotten, refresh, reload, queued start and keep-alive are cancelled,
     * and the player is released. lastPauseTime makes startPlayback wait 600 ms if playback
     * resumes within 3 s.
     */
    @Override
    public final void onPause ()
    {
        super.onPause ();
        lastPauseTime = SystemClock.uptimeMillis ();
        started = false;
        if (activeDialog != null) activeDialog.dismiss ();
        pendingChannel = null;
        handler.removeCallbacks (refreshTask);
        handler.removeCallbacks (reloadTask);
        handler.removeCallbacks (startPlaybackTask);
        handler.removeCallbacks (keepAliveTask);
        releasePlayer ();
    }

    /**
     * Restarts playback after a pause that had no stop. onStart already sets started, so on a
     * normal start this block is skipped and only the keep-alive, reposted at 60 s each time,
     * runs. While the intro is open, playback waits for it.
     */
    @Override
    public final void onResume ()
    {
        super.onResume ();
        refreshPreferences ();
        handler.removeCallbacks (keepAliveTask);
        handler.postDelayed (keepAliveTask, 60000);
        if (!started && channelStore.hasEnabledProvider ())
        {
            started = true;
            if (introDialog != null) return; // the intro starts playback when it closes
            if (currentChannel == null) currentChannel = pickInitialChannel ();
            if (currentChannel != null) startPlayback (currentChannel);
            handler.removeCallbacks (refreshTask);
            handler.postDelayed (refreshTask, 30000);
            handler.removeCallbacks (reloadTask);
            handler.postDelayed (reloadTask, 2000);
        }
    }

    /**
     * Sends the user to setup when no provider is enabled, with started already set true.
     * Otherwise it starts an asynchronous repository refresh, picks a channel if none is set, and
     * starts playback unless the intro is open.
     */
    @Override
    public final void onStart ()
    {
        super.onStart ();
        refreshPreferences ();
        started = true;
        if (!channelStore.hasEnabledProvider ())
        {
            startActivity (new Intent (this, SetupActivity.class)
                    .addFlags (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            return;
        }
        channelStore.refreshAsync ();
        if (currentChannel == null) currentChannel = pickInitialChannel ();
        if (introDialog == null) startPlaybackFlow ();
    }

    /**
     * On regaining focus, PlayerMenuTask 5 runs after 300 ms. When focus requests are queued,
     * focusTask is scheduled 1.5 s later, replacing an earlier one.
     */
    @Override
    public final void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        if (hasFocus) getWindow ().getDecorView ().postDelayed (new PlayerMenuTask (this, 5), 300);
        if (hasFocus && !pendingFocusRequests.isEmpty ())
        { handler.removeCallbacks (focusTask); handler.postDelayed (focusTask, 1500); }
    }
}
