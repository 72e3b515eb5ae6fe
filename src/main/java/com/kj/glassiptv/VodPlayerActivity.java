/*
 * Plays one or more on-demand streams given by the launching intent as parallel urls, titles and
 * keys arrays, with remote-control seeking and resume saving. onCreate reads the extras, finishing
 * at once when no URLs were passed, and wires the controller. onResume builds a player through
 * setupPlayer, then either starts a background probe of a recording's two addresses or posts a
 * delayed start task, and schedules the first periodic save. dispatchKeyEvent turns remote keys
 * into picture-size cycling, accelerated skips, play/pause and controller display; seekBy only
 * builds up a target in pendingSeekPosition and schedules clearSizeRunnable, while
 * cancelPendingSeek passes any target to the player and resets it. onPause hands over that target,
 * saves progress, remembers index and position, and releases the player, so every resume after a
 * pause builds a fresh one.
 */
package com.kj.glassiptv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import app.tasks.DispatchTask;
import app.runnables.ActivityRunnable;

import app.ui.ProviderStore;
import app.ui.AccountManager;
import app.ui.RefreshRateMatcher;
import app.ui.VodPlayerTask;
import app.ui.VodSeekTask;
import app.ui.SeekClickListener;
import app.ui.VodTickTask;
import app.ui.VodPlayerListener;
import app.ui.Skin;

import java.util.Locale;

public class VodPlayerActivity extends Activity {
    public ExoPlayer player;
    public PlayerView playerView;
    /**
     * Parallel to titles and keys by index, one playlist item per entry; onCreate finishes the
     * activity when it is missing or empty.
     */
    public String[] urls;
    /**
     * playItems clamps its index to the last entry, so a shorter titles array shows its final
     * title for later items.
     */
    public String[] titles;
    /**
     * saveProgress writes only for indices inside this array, and getProviderKey reads only its
     * first entry.
     */
    public String[] keys;
    public String seriesId;
    /**
     * While false, an altUrl makes onResume probe the two addresses instead of posting the start
     * task.
     */
    public boolean replayMode;
    public String altUrl;
    /**
     * Set in onCreate from whether the intent carried altUrl; together with usesFallback it
     * selects the data source factory in setupPlayer.
     */
    public boolean hasAltUrl;
    /**
     * Read from the intent in onCreate and overwritten by onPause with the released player's
     * values.
     */
    public int startIndex;
    public long startPosition;
    public TextView sizeLabel;
    public TextView hintLabel;
    public TextView seekLabel;
    public boolean controlsShown;
    public int retryCount;
    public boolean hasSeriesHint;
    public boolean usesFallback;
    public final VodPlayerTask hideSeekRunnable = new VodPlayerTask(this, 1);
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final VodTickTask saveRunnable = new VodTickTask(this, 0);
    public final VodTickTask hideControlsRunnable = new VodTickTask(this, 1);
    public final VodPlayerTask hideControlsLateRunnable = new VodPlayerTask(this, 2);
    public final VodPlayerTask showControlsRunnable = new VodPlayerTask(this, 3);
    /**
     * Set while left/right presses are seeking, so a run that has begun keeps seeking; any other
     * key-down clears it.
     */
    public boolean seekHeld;
    /**
     * -1 means no skip target is waiting; seekBy sets a value of 0 or more and cancelPendingSeek
     * resets it to -1.
     */
    public long pendingSeekPosition = -1L;
    public final VodPlayerTask clearSeekRunnable = new VodPlayerTask(this, 5);
    /**
     * Set on the first press of center, Enter, up or down when playerView.isControllerFullyVisible() was false, so the
     * whole press, repeats and release included, is consumed.
     */
    public boolean centerHeld;
    public final VodPlayerTask clearSizeRunnable = new VodPlayerTask(this, 4);
    public View previousButton;
    public View nextButton;
    public View settingsButton;
    /**
     * -1 until selectUserAgent first runs and loads the saved choice; any value above 4 selects
     * the last agent.
     */
    public int userAgentIndex = -1;

    public static final int seekStepMode;

    static {
        seekStepMode = 0;
    }

    /**
     * Posts a delayed task on the UI thread carrying the current item index and
     * play position.
     */
    public static void postPositionUpdate(VodPlayerActivity activity, long delayMs) {
        // Both values are read when this is called, not when the task runs, and each is clamped to
        // at least zero.
        int index = Math.max(0, activity.player.getCurrentMediaItemIndex());
        long position = Math.max(0L, activity.player.getCurrentPosition());
        activity.uiHandler.postDelayed(new VodSeekTask(activity, index, position), delayMs);
    }

    public static String formatTime(long millis) {
        // Adding 500 before dividing rounds to the nearest second; from one hour up the text is
        // h:mm:ss, below it m:ss, in US digits. For example 3,599,600 ms rounds to 3600 s and
        // prints 1:00:00, while 65,400 ms is 65 s and prints 1:05.
        long seconds = (millis + 500L) / 1000L;
        return seconds >= 3600L ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L) : String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    public final void setupPlayer() {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        // The agent from selectUserAgent is set on httpFactory here, and both data source branches
        // below wrap this same httpFactory.
        httpFactory.setUserAgent(this.selectUserAgent()).setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 120000, 2500, 5000)
                .setTargetBufferBytes(100663296).setPrioritizeTimeOverSizeThresholds(true).build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory);

        DataSource.Factory dataSourceFactory;
        // With an alternate URL or the fallback flag, httpFactory is wrapped by DispatchTask;
        // otherwise by DefaultDataSource, which also reads the file URIs of recordings.
        if (this.hasAltUrl || this.usesFallback) {
            dataSourceFactory = new DispatchTask(httpFactory, 13);
        } else {
            dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
        }

        builder.setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory));
        builder.setLoadControl(loadControl);
        builder.setSeekBackIncrementMs(10000L);
        builder.setSeekForwardIncrementMs(30000L);
        this.player = builder.build();
        // Runs once the new player exists, since it is given that instance; every rebuild after a
        // pause repeats it.
        RefreshRateMatcher.enableFrameRateMatching(this, this.player);
        ExoPlayer created = this.player;
        VodPlayerListener listener = new VodPlayerListener(this);
        created.addListener(listener);
        this.playerView.setPlayer(this.player);
    }

    /**
     * Applies a seek still waiting to be applied, then clears it.
     */
    public final void cancelPendingSeek() {
        // Removes the 450 ms task seekBy schedules, so it cannot run after the target is handed
        // over and reset below.
        this.uiHandler.removeCallbacks(this.clearSizeRunnable);
        long pending = this.pendingSeekPosition;
        if (pending >= 0L) {
            ExoPlayer current = this.player;
            if (current != null) {
                current.seekTo(current.getCurrentMediaItemIndex(), pending);
            }
        }

        // Reset even when there is no player, so a target is never carried into the player built
        // on the next resume.
        this.pendingSeekPosition = -1L;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Handler handler = this.uiHandler;
        // Menu (82): only the first key-down, not auto-repeats, cycles the saved vod picture mode,
        // applies its resize mode and shows the mode name, with a VodPlayerTask posted 2.5 seconds
        // later; down and up are both consumed.
        if (keyCode == 82) {
            if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                int mode = ProviderStore.cyclePictureMode(this, "vod");
                this.playerView.setResizeMode(ProviderStore.getScaleMode(mode));
                this.hintLabel.setText("Picture size: " + ProviderStore.getAspectName(mode) + "\n(☰ again to change)");
                this.hintLabel.setVisibility(0);
                handler.postDelayed(new VodPlayerTask(this, 0), 2500L);
            }

            return true;
        }

        // Every key-down except Back (4) restarts the 5-second hideControlsRunnable delay.
        if (event.getAction() == 0 && keyCode != 4) {
            handler.removeCallbacks(this.hideControlsRunnable);
            handler.postDelayed(this.hideControlsRunnable, 5000L);
        }

        boolean down = event.getAction() == 0;
        boolean horizontal = keyCode == 21 || keyCode == 22;
        // A key-down other than left (21) or right (22) ends a held seek run, so the next
        // left/right press is judged again against playerView.isControllerFullyVisible().
        if (down && !horizontal) {
            this.seekHeld = false;
        }

        // Rewind (89) and fast-forward (90) bypass everything below and are handled at the end of
        // the method.
        if (keyCode != 89 && keyCode != 90) {
            // Left/right seek when a player exists and either a seek run is under way or
            // playerView.isControllerFullyVisible() is false; otherwise they fall through to the later checks and default
            // dispatch.
            if (this.player != null && horizontal && (this.seekHeld || !this.playerView.isControllerFullyVisible())) {
                if (down) {
                    this.seekHeld = true;
                    // Right seeks forward (+1), left back (-1); the repeat count is passed on for
                    // seekBy's thinning and acceleration. Up events are consumed without action.
                    this.seekBy(keyCode != 21 ? 1 : -1, event.getRepeatCount());
                    this.showControls();
                }

                return true;
            }

            // Play/pause (85), play (126) and pause (127) jump to the toggle at the end; all other
            // keys continue here.
            if (keyCode != 85 && keyCode != 126 && keyCode != 127) {
                // Center (23), Enter (66), up (19) and down (20): the first key-down records in
                // centerHeld whether playerView.isControllerFullyVisible() was false, and while it is set the press only
                // shows the controls once and the release clears the flag.
                if (keyCode == 23 || keyCode == 66 || keyCode == 19 || keyCode == 20) {
                    if (down && event.getRepeatCount() == 0) {
                        this.centerHeld = !this.playerView.isControllerFullyVisible();
                    }

                    if (this.centerHeld) {
                        if (down && event.getRepeatCount() == 0) {
                            this.showControls();
                        }

                        if (!down) {
                            this.centerHeld = false;
                        }

                        return true;
                    }
                }

                View focused = this.getCurrentFocus();
                // Unless it is center or Enter on one of the two stored transport buttons while
                // playerView.isControllerFullyVisible() is true, the key goes to the Back check and then default
                // dispatch; that one case becomes a seek with the key's repeat count instead of
                // the button's click.
                if (keyCode != 23 && keyCode != 66 || focused == null
                        || focused != this.nextButton && focused != this.previousButton || !this.playerView.isControllerFullyVisible()) {
                    // Back (4) while playerView.isControllerFullyVisible() and player.isPlaying() are both true is consumed here,
                    // hiding the view's controller on key-down, so it does not reach
                    // default handling and the activity stays open.
                    if (keyCode == 4 && this.playerView.isControllerFullyVisible()) {
                        ExoPlayer current = this.player;
                        if (current != null && current.isPlaying()) {
                            if (event.getAction() == 0) {
                                this.playerView.hideController();
                            }

                            return true;
                        }
                    }

                    return super.dispatchKeyEvent(event);
                }

                if (down) {
                    this.seekBy(focused != this.nextButton ? 1 : -1, event.getRepeatCount());
                    this.showControls();
                }

                return true;
            }

            // Only the first key-down acts: play (126) always passes true, play/pause (85) passes
            // the negation of player.getPlayWhenReady(), and pause (127) passes false; later repeats and the
            // release are consumed.
            if (down && event.getRepeatCount() == 0) {
                ExoPlayer current = this.player;
                if (current != null) {
                    boolean play = keyCode == 126 || keyCode == 85 && !current.getPlayWhenReady();
                    this.player.setPlayWhenReady(play);
                    this.showControls();
                }
            }

            return true;
        }

        // Rewind seeks back and fast-forward forward, each key-down with its repeat count; every
        // event of these keys is consumed.
        if (down) {
            this.seekBy(keyCode != 89 ? 1 : -1, event.getRepeatCount());
            this.showControls();
        }

        return true;
    }

    public final String selectUserAgent() {
        // Entry 0 is the provider's configured agent from ProviderStore; four fixed agents follow
        // as alternatives.
        String[] agents = new String[]{ProviderStore.getUserAgent(this, this.getProviderKey()), "VLC/3.0.20 LibVLC/3.0.20", "IPTVSmartersPlayer", "okhttp/4.12.0", "Mozilla/5.0 (Linux; Android 7.1.2; AFTMM) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"};
        // On the first call the saved vod_ua preference is matched against all five and the last
        // match wins, or index 0 when none matches; later calls reuse userAgentIndex without
        // rereading the preference.
        if (this.userAgentIndex < 0) {
            String saved = ProviderStore.getProviderPrefs(this, this.getProviderKey()).getString("vod_ua", "");
            this.userAgentIndex = 0;
            for (int i = 0; i < 5; i++) {
                if (agents[i].equals(saved)) {
                    this.userAgentIndex = i;
                }
            }
        }

        return agents[Math.min(this.userAgentIndex, 4)];
    }

    /**
     * Appends every URL to the playlist, then starts playback at the given item
     * and position.
     */
    public final void playItems(int index, long position) {
        // Each URL becomes one item appended after any already in the player, in array order, so
        // for a player that starts empty the item positions match the indices of urls, titles and
        // keys.
        for (int i = 0; i < this.urls.length; i++) {
            String url = this.urls[i];
            // The HLS type is forced when hasSeriesHint is set or the URL contains ".m3u8" in any
            // letter case; otherwise null is passed as the type.
            String mimeType = !this.hasSeriesHint && !this.urls[i].toLowerCase(Locale.ROOT).contains(".m3u8") ? null : "application/x-mpegURL";
            this.player.addMediaItem(new MediaItem.Builder().setUri(url).setMimeType(mimeType).build());
        }
        // Runs once after the whole list is added; a negative position is clamped to 0 before
        // being passed with the index.
        this.player.seekTo(index, Math.max(0L, position));
        this.player.prepare();
        this.player.play();
        TextView titleLabel = this.sizeLabel;
        String[] itemTitles = this.titles;
        // The index is clamped to the last title, so an index beyond titles shows the final title.
        titleLabel.setText(itemTitles[Math.min(index, itemTitles.length - 1)]);
        this.showControls();
    }

    public final String getProviderKey() {
        String[] itemKeys = this.keys;
        // Strips the first character of the first key and looks the rest up with
        // ProviderStore.getProviderId, e.g. "xabc" looks up "abc"; with no keys, an empty array or
        // an empty first key it falls back to "p1".
        return itemKeys != null && itemKeys.length != 0 && !itemKeys[0].isEmpty() ? ProviderStore.getProviderId(this.keys[0].substring(1)) : "p1";
    }

    /**
     * Saves the current item's play position and duration.
     */
    public final void saveProgress() {
        ExoPlayer current = this.player;
        if (current == null) {
            return;
        }

        int index = current.getCurrentMediaItemIndex();
        // An index outside keys, such as -1, writes nothing; a negative value from getDuration() is stored
        // as 0. The saved position does not include an unapplied seek target unless
        // cancelPendingSeek ran first, as onPause arranges.
        if (index >= 0 && index < this.keys.length) {
            long duration = this.player.getDuration();
            ProviderStore.saveResumePosition(this, this.keys[index], this.player.getCurrentPosition(), duration < 0L ? 0L : duration);
        }
    }

    /**
     * Shows the transport bar and keeps it up a while.
     */
    public final void showControls() {
        // controlsShown is set when playerView.isControllerFullyVisible() is false; nothing here clears it.
        if (!this.playerView.isControllerFullyVisible()) {
            this.controlsShown = true;
        }

        PlayerView view = this.playerView;
        view.showController();
        // Earlier copies are removed before posting so repeated calls don't stack;
        // showControlsRunnable is posted at 60 and 400 ms and hideControlsLateRunnable at 420 ms,
        // then the 5-second hideControlsRunnable delay is restarted.
        this.uiHandler.removeCallbacks(this.showControlsRunnable);
        this.uiHandler.removeCallbacks(this.hideControlsLateRunnable);
        this.uiHandler.postDelayed(this.showControlsRunnable, 60L);
        this.uiHandler.postDelayed(this.showControlsRunnable, 400L);
        this.uiHandler.postDelayed(this.hideControlsLateRunnable, 420L);
        this.uiHandler.removeCallbacks(this.hideControlsRunnable);
        this.uiHandler.postDelayed(this.hideControlsRunnable, 5000L);
    }

    /**
     * Skips the current item 10 seconds back or 30 seconds forward.
     *
     * <p>Key auto-repeat accelerates the skip — the longer the key is held, the
     * farther each repeat jumps. Only every third repeat is acted on.</p>
     *
     * <p>Shows an auto-hiding hint when the title can't be skipped through.</p>
     */
    public final void seekBy(int direction, int repeatCount) {
        ExoPlayer current = this.player;
        if (current == null) {
            return;
        }

        // Repeat counts 1, 2, 4, 5, 7 are ignored; the first press (0) and repeats 3, 6, 9 seek.
        if (repeatCount > 0 && repeatCount % 3 != 0) {
            return;
        }

        // When seeking is not available nothing moves: the label reads "Still loading…" unless
        // the player is READY (3), and clearSeekRunnable is rescheduled 1.5 seconds out.
        if (!current.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            boolean loading = this.player.getPlaybackState() != 3;
            this.seekLabel.setText(loading ? "Still loading…" : "This title can't be skipped through");
            this.seekLabel.setVisibility(0);
            this.uiHandler.removeCallbacks(this.clearSeekRunnable);
            this.uiHandler.postDelayed(this.clearSeekRunnable, 1500L);
            return;
        }

        // Presses chain from the unapplied target rather than the player's own value, so three
        // quick forward presses from 1:00 aim at 2:30 before anything is applied.
        long anchor = this.pendingSeekPosition;
        if (anchor < 0) {
            anchor = this.player.getCurrentPosition();
        }

        // Back steps 10 s and forward 30 s; beyond repeat 30 the step doubles and beyond 90 it
        // quadruples, e.g. holding back past repeat 90 moves 40 s per acted-on repeat.
        long step = direction < 0 ? 10000L : 30000L;
        int factor = 1;
        if (repeatCount > 90) {
            factor = 4;
        } else if (repeatCount > 30) {
            factor = 2;
        }

        long delta = (long) direction * step * factor;
        long duration = this.player.getDuration();
        long newPosition = Math.max(0L, anchor + delta);

        /* When the duration is known, a forward skip stops at least 5 seconds
         * before the end. */
        if (duration > 0) {
            // For example duration 100 s, anchor 90 s, forward 30 s gives min(120, max(90, 95)) =
            // 95 s; an anchor already past 95 s keeps the target at the anchor, so a forward skip
            // never moves back. With a duration of 0 or less only the floor of 0 applies.
            newPosition = Math.min(newPosition, Math.max(anchor, duration - 5000L));
        }
        this.pendingSeekPosition = newPosition;

        StringBuilder label = new StringBuilder();
        label.append(direction < 0 ? "Back to  " : "Forward to  ");
        label.append(formatTime(newPosition));
        if (duration > 0) {
            label.append("  of  ").append(formatTime(duration));
        }
        this.seekLabel.setText(label.toString());
        this.seekLabel.setVisibility(0);

        // Each press restarts the 450 ms clearSizeRunnable, so a burst leaves a single pending run
        // after the last press, and clears the 1.5 s clearSeekRunnable so the new label isn't
        // hidden by an older timer.
        this.uiHandler.removeCallbacks(this.clearSeekRunnable);
        this.uiHandler.removeCallbacks(this.clearSizeRunnable);
        this.uiHandler.postDelayed(this.clearSizeRunnable, 450L);
    }

    /* Activity lifecycle */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so it is in place when the layout's
        // views are created.
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(2131492871);

        this.playerView = this.findViewById(2131362061);
        this.sizeLabel = this.findViewById(2131362049);
        this.hintLabel = this.findViewById(2131362048);
        this.seekLabel = this.findViewById(2131362053);

        this.urls = this.getIntent().getStringArrayExtra("urls");
        this.titles = this.getIntent().getStringArrayExtra("titles");
        this.keys = this.getIntent().getStringArrayExtra("keys");
        this.startIndex = this.getIntent().getIntExtra("index", 0);
        this.startPosition = this.getIntent().getLongExtra("start", 0L);
        this.seriesId = this.getIntent().getStringExtra("seriesId");
        this.altUrl = this.getIntent().getStringExtra("altUrl");
        this.hasAltUrl = this.altUrl != null;
        // Without URLs no view setup happens and the activity finishes at once.
        if (this.urls != null && this.urls.length != 0) {
            this.playerView.setControllerVisibilityListener(new DispatchTask(this, 14));

            this.nextButton = this.playerView.findViewById(2131361910);
            this.previousButton = this.playerView.findViewById(2131361890);
            this.settingsButton = this.playerView.findViewById(2131361903);
            this.nextButton.setOnClickListener(new SeekClickListener(this, 0));
            this.previousButton.setOnClickListener(new SeekClickListener(this, 1));

            // The next and previous controls are shown only for more than one URL.
            this.playerView.setShowNextButton(this.urls.length > 1);
            this.playerView.setShowPreviousButton(this.urls.length > 1);

            this.playerView.setResizeMode(ProviderStore.getScaleMode(ProviderStore.getPictureMode(this, "vod")));
            this.playerView.setControllerAutoShow(false);
            // Auto-show is off and the timeout matches the 5000 ms hideControlsRunnable delay used
            // by dispatchKeyEvent and showControls.
            this.playerView.setControllerShowTimeoutMs(5000);
            return;
        }

        this.finish();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Builds a player only when none exists, which is the case on the first resume and after
        // each onPause that released one.
        if (this.urls != null && this.player == null) {
            AccountManager.setActiveTag(this, "*");
            this.setupPlayer();
            // For a recording with altUrl, unless replayMode is set, the first URL and altUrl are
            // passed with the chosen agent to a background thread named replay-probe while a hint
            // is shown; otherwise a VodPlayerTask is posted to run after 700 ms.
            if (this.altUrl != null && !this.replayMode) {
                this.hintLabel.setText("Opening the recording…");
                this.hintLabel.setVisibility(0);
                String[] candidates = new String[]{this.urls[0], this.altUrl};
                String userAgent = this.selectUserAgent();
                new Thread(new ActivityRunnable(this, candidates, userAgent, 10), "replay-probe").start();
            } else {
                VodPlayerTask startTask = new VodPlayerTask(this, 6);
                this.uiHandler.postDelayed((Runnable) startTask, 700L);
            }

            // saveRunnable is first posted 10 seconds after the player is built; onPause removes
            // it along with every other callback.
            this.uiHandler.postDelayed((Runnable) this.saveRunnable, 10000L);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clears the shared marker only while it still holds the value set in onResume, so a
        // marker set elsewhere in the meantime is kept.
        if ("*".equals(AccountManager.active)) {
            AccountManager.active = null;
        }

        // Runs before saveProgress so an unapplied skip target is passed to the player before the
        // position is read and saved.
        this.cancelPendingSeek();
        // Removing every callback keeps the save, control and start tasks from running after the
        // player is released below.
        this.uiHandler.removeCallbacksAndMessages((Object) null);
        this.seekLabel.setVisibility(8);
        if (this.player != null) {
            this.saveProgress();
            // Records where playback stood, with the index clamped to at least zero, in the same
            // fields onCreate filled from the intent.
            this.startPosition = this.player.getCurrentPosition();
            this.startIndex = Math.max(0, this.player.getCurrentMediaItemIndex());
            // The view is detached before release() is called, and nulling the field is what lets
            // onResume build a new player.
            this.playerView.setPlayer(null);
            this.player.release();
            this.player = null;
        }
    }
}
