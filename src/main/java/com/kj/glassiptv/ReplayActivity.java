/*
 * Plays a recorded (timeshift) programme of one channel between the "start" and "end" times in the
 * launching intent. onResume builds an ExoPlayer and, on first run, starts a background probe over
 * the candidate timeshift URLs; seeks then reload the stream from a whole-minute start time. A
 * stream always begins at baseTime, so the shown position is baseTime plus the player's offset,
 * unless a key-driven seek is pending in target. onPause releases the player and keeps the
 * position so the next onResume picks up from it.
 */
package com.kj.glassiptv;

import app.callbacks.StartRunnable;

import app.tasks.DispatchTask;

import app.tasks2.ActionRunnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import app.ui.TitleKey;
import app.ui.ProviderStore;
import app.ui.AccountManager;
import app.ui.RefreshRateMatcher;
import app.ui.ReplayActionRunnable;
import app.ui.ReplayLookupTask;
import app.ui.ReplayStateListener;
import app.ui.ChannelInfo;
import app.ui.ChannelRepository;
import app.ui.TimeFormat;
import app.ui.XtreamCatalog;
import app.ui.Skin;

public class ReplayActivity extends Activity {
    public static final int DEFAULT_INDEX = 0;
    public PlayerView playerView;
    public View controlsView;
    public TextView titleView;
    public TextView timeView;
    public TextView endTimeView;
    public ProgressBar progressBar;
    public TextView messageView;
    public ChannelInfo channel;
    public ExoPlayer player;

    public long startTime;
    public long endTime;

    /**
     * Wall-clock time at which the loaded stream begins; the player's own position is counted from
     * here.
     */
    public long baseTime;

    /**
     * Position kept by onPause for the next onResume; -1 means none, so playback starts at
     * startTime.
     */
    public long savedPosition = -1;
    /**
     * Index into the candidate URL list; it stays below 0 until a working candidate is known, and
     * until then seeks and play/pause keys are ignored.
     */
    public int urlIndex = -1;
    /**
     * Pending seek target set by seekBy; while it is 0 or more it overrides the player-derived
     * position.
     */
    public long target = -1;

    public boolean seekPending;

    public boolean paused;
    /** The probe found an M3U playlist there, so the stream is loaded as HLS. */
    public boolean streamUnchecked;

    /**
     * Uptime at the moment of pausing; the play key compares against it to choose between resuming
     * and reloading.
     */
    public long pauseUptime;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ReplayActionRunnable seekRunnable = new ReplayActionRunnable(this, 0);
    public final ReplayActionRunnable hideControlsRunnable = new ReplayActionRunnable(this, 1);
    public final StartRunnable startRunnable = new StartRunnable(this, 8);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Skin.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        playerView = findViewById(R.id.replay_player_view);
        controlsView = findViewById(R.id.replay_controls);
        titleView = findViewById(R.id.replay_title);
        timeView = findViewById(R.id.replay_time);
        endTimeView = findViewById(R.id.replay_end_time);
        progressBar = findViewById(R.id.replay_progress);
        messageView = findViewById(R.id.replay_message);
        playerView.setFocusable(false);
        // The "channel" extra is resolved against the repository; a missing or unknown id leaves
        // channel null and the activity finishes below.
        channel = ChannelRepository.getInstance(this).findChannel(getIntent().getStringExtra("channel"));
        if (channel != null) {
            playerView.setResizeMode(ProviderStore.getScaleMode(
                    ProviderStore.getPictureMode(this, channel.url)));
        }
        startTime = getIntent().getLongExtra("start", 0);
        endTime = getIntent().getLongExtra("end", 0);
        // Rejects a missing channel, a start of 0 or less, or an end not after the start; onResume
        // also returns early when channel is null, so no player is made.
        if (channel == null || startTime <= 0 || endTime <= startTime) {
            finish();
            return;
        }
        titleView.setText(getIntent().getStringExtra("title"));
        endTimeView.setText(TimeFormat.formatRange(this, startTime, endTime));
        baseTime = startTime;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A non-null player means this resume already set one up, so nothing is rebuilt.
        if (channel == null || player != null) return;
        // The "*" tag is cleared again in onPause only if it is still the active one.
        AccountManager.setActiveTag(this, "*");
        createPlayer();
        handler.post(startRunnable);
        long resume = savedPosition >= 0 ? savedPosition : startTime;
        // With no working URL index yet, the candidates are probed off the main thread; once one
        // is known, a resume just reloads at the saved position.
        if (urlIndex < 0) {
            showMessage("Opening the recording…");
            String[] candidates = XtreamCatalog.buildTimeshiftUrls(this, channel,
                    new TitleKey(startTime, endTime, "", ""));
            String userAgent = ProviderStore.getUserAgent(this, channel == null ? "p1" : channel.tag);
            new Thread(new ReplayLookupTask(this, candidates, userAgent, resume), "replay-probe").start();
        } else {
            seekTo(resume);
        }
    }

    public final void createPlayer() {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setUserAgent(ProviderStore.getUserAgent(this, channel == null ? "p1" : channel.tag));
        httpFactory.setAllowCrossProtocolRedirects(true);
        httpFactory.setConnectTimeoutMs(15000);
        httpFactory.setReadTimeoutMs(20000);
        // Buffers 30 s minimum and 90 s maximum, needs 2.5 s to start and 5 s after a rebuffer,
        // with a 64 MiB byte target (67108864 = 64 × 1024 × 1024) and time thresholds taking
        // priority.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(30000, 90000, 2500, 5000)
                .setTargetBufferBytes(67108864).setPrioritizeTimeOverSizeThresholds(true).build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        renderersFactory.setEnableDecoderFallback(true);
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory);
        // The HTTP factory is wrapped by DispatchTask, and that wrapper is what the media source
        // factory opens data with.
        DispatchTask dataSourceFactory = new DispatchTask(httpFactory, 13);
        builder.setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory));
        builder.setLoadControl(loadControl);
        // The built player is stored in the field and passed on for frame-rate matching in one
        // step.
        RefreshRateMatcher.enableFrameRateMatching(this, this.player = builder.build());
        this.player.addListener(new ReplayStateListener(this));
        playerView.setPlayer(this.player);
    }

    public final void seekTo(long position) {
        if (player == null || urlIndex < 0) return;
        // The latest reachable point is 30 s before the programme end and two minutes before now,
        // but never before startTime, so a programme that began under two minutes ago still gets
        // startTime.
        long maxPosition = Math.max(startTime,
                Math.min(endTime - 30000,
                        System.currentTimeMillis() - 120000));
        long effectiveTarget = Math.max(startTime, Math.min(position, maxPosition));
        // Recordings are addressed in whole minutes
        effectiveTarget -= effectiveTarget % 60000;
        baseTime = effectiveTarget;
        paused = false;
        // The candidate list is rebuilt for the new start time and read at urlIndex, so it must
        // come back in the same order for every start time.
        String url = XtreamCatalog.buildTimeshiftUrls(this, channel,
                new TitleKey(effectiveTarget, endTime, "", ""))[urlIndex];
        boolean wasActive = player.getCurrentTimeline().getWindowCount() > 0;
        player.stop();
        // Remove every queued media item before the new URL is loaded
        player.clearMediaItems();
        showControls();
        // The new URL is loaded at once on a first load, and only after 600 ms when a stream was
        // already loaded.
        handler.postDelayed(new ActionRunnable(this, url, 12), wasActive ? 600 : 0);
    }

    public final long getCurrentPosition() {
        // During a pending key seek the target is shown, so repeated presses step from it rather
        // than from the old playback point.
        if (target >= 0) return target;
        if (player != null) {
            if (player.getCurrentMediaItem() != null) {
                // Negative player positions are treated as 0, so the result is never before
                // baseTime.
                return baseTime + Math.max(0, player.getCurrentPosition());
            }
        }
        return baseTime;
    }

    public final void showControls() {
        controlsView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        updateProgress();
        handler.removeCallbacks(hideControlsRunnable);
        // Any earlier hide is cancelled first, so the controls stay up for 5 s after the latest
        // call.
        handler.postDelayed(hideControlsRunnable, 5000);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume and back keys keep their system handling; every other key-up is consumed so the
        // player view never sees it.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Only the first press counts, so holding MENU does not race through the picture
                // modes.
                if (event.getRepeatCount() == 0) {
                    int mode = ProviderStore.cyclePictureMode(this, channel.url);
                    playerView.setResizeMode(ProviderStore.getScaleMode(mode));
                    showMessage("Picture size: " + ProviderStore.getAspectName(mode));
                    handler.postDelayed(new ReplayActionRunnable(this, 2), 2500);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down and rewind step back ten minutes, up and fast-forward step forward ten,
                // left and right one.
                seekBy(-600000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_UP:
                seekBy(600000);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekBy(-60000);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekBy(60000);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getRepeatCount() == 0 && player != null && urlIndex >= 0) {
                    if (paused) {
                        // A short pause resumes in place; a long one reloads from the current position
                        if (SystemClock.uptimeMillis() - pauseUptime <= 15000 && player.getPlaybackState() != 1) {
                            paused = false;
                            player.play();
                            messageView.setVisibility(View.GONE);
                        } else {
                            seekTo(getCurrentPosition());
                        }
                    } else {
                        // Pausing stops playback but keeps the stream loaded, so a quick resume
                        // needs no reload.
                        player.setPlayWhenReady(false);
                        paused = true;
                        pauseUptime = SystemClock.uptimeMillis();
                    }
                    showControls();
                }
                return true;
            default:
                showControls();
                return true;
        }
    }

    public final void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    public final void seekBy(long offset) {
        if (urlIndex < 0 || player == null) return;
        long position = getCurrentPosition() + offset;
        // Uses the same upper bound as seekTo; for example, 600000 added to a position near the
        // end stops at endTime − 30000.
        target = Math.max(startTime, Math.min(position,
                Math.max(startTime, Math.min(endTime - 30000, System.currentTimeMillis() - 120000))));
        showControls();
        handler.removeCallbacks(seekRunnable);
        // Each press restarts the 900 ms delay, so a burst of presses ends in one deferred action.
        handler.postDelayed(seekRunnable, 900);
    }

    public final void updateProgress() {
        // Nothing is drawn while the controls are hidden; showControls calls this after making
        // them visible.
        if (controlsView.getVisibility() != View.VISIBLE) return;
        long position = getCurrentPosition();
        String prefix = paused ? "❚❚  " : target >= 0 ? "»  " : "↺  ";
        timeView.setText(prefix + TimeFormat.formatTime(this, position));
        long total = Math.max(1, endTime - startTime);
        // Progress runs from 0 to 1000; for a one-hour programme (3600000 ms), 900000 ms in gives
        // 900000 × 1000 / 3600000 = 250. The total is at least 1, so there is no division by zero.
        progressBar.setProgress((int) Math.max(0, Math.min(1000, (position - startTime) * 1000 / total)));
    }

    @Override
    public final void onPause() {
        super.onPause();
        if ("*".equals(AccountManager.active)) {
            AccountManager.active = null;
        }
        // Dropping all queued callbacks first keeps the pending seek, hide and load runnables from
        // reaching a released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // The position is read before release, since getCurrentPosition still needs the
            // player.
            savedPosition = getCurrentPosition();
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }
}
