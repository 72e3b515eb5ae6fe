/* Plain stand-in for androidx.media3 (not served here): media3's PlayerView. It renders nothing: a black
 * FrameLayout holding an AspectRatioFrameLayout with a SurfaceView, a buffering spinner, and a controller
 * bar with the rewind, play/pause and fast-forward buttons (ids exo_rew, exo_play_pause, exo_ffwd, looked
 * up by name in the app's resources) and the position. The controller shows on D-pad keys, on playback
 * state changes when auto-show is on, hides after the show timeout, and reports to its visibility
 * listener. The layout attribute app:use_controller (declared by the app) turns the controller off, as in media3. */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import java.util.Locale;

/**
 * Player callbacks go through updateForPlayer into maybeShowController, while showController and
 * hideController manage the two runnables posted on the main-looper handler. That way the bar's
 * auto-hide timeout and its once-a-second position refresh both stop whenever the bar hides or the
 * view detaches.
 */
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final ProgressBar bufferingView;
    private final LinearLayout controller;
    private final ImageButton playPauseButton;
    private final TextView positionView;
    private final Player.Listener componentListener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) { updateForPlayer(); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { updateForPlayer(); }
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideAction = this::hideController;
    private final Runnable progressAction = this::updateProgress;
    private Player player;
    private boolean useController = true;
    private boolean controllerAutoShow = true;
    private boolean showingIndefinitely;
    private int controllerShowTimeoutMs = 5000;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private boolean keepContentOnPlayerReset;
    private boolean showNextButton = true;
    private boolean showPreviousButton = true;
    private ControllerVisibilityListener controllerVisibilityListener;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        bufferingView = new ProgressBar(context);
        bufferingView.setIndeterminate(true);
        bufferingView.setVisibility(GONE);
        addView(bufferingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        controller = new LinearLayout(context);
        controller.setOrientation(LinearLayout.HORIZONTAL);
        controller.setGravity(Gravity.CENTER);
        controller.setBackgroundColor(0xB0000000);
        controller.setVisibility(GONE);
        addView(controller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        controllerButton("exo_rew", android.R.drawable.ic_media_rew, "Rewind").setOnClickListener(v -> {
            if (player != null) player.seekBack();
            maybeShowController(true);
        });
        playPauseButton = controllerButton("exo_play_pause", android.R.drawable.ic_media_play, "Play");
        playPauseButton.setOnClickListener(v -> {
            if (player != null) togglePlayPause(player);
            maybeShowController(true);
        });
        controllerButton("exo_ffwd", android.R.drawable.ic_media_ff, "Fast forward").setOnClickListener(v -> {
            if (player != null) player.seekForward();
            maybeShowController(true);
        });
        positionView = new TextView(context);
        positionView.setTextColor(Color.WHITE);
        positionView.setPadding(24, 0, 24, 0);
        controller.addView(positionView);
        int useAttr = getResources().getIdentifier("use_controller", "attr", context.getPackageName());
        if (attrs != null && useAttr != 0) {
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] {useAttr});
            useController = a.getBoolean(0, true);
            a.recycle();
        }
    }

    private ImageButton controllerButton(String idName, int icon, String description) {
        ImageButton button = new ImageButton(getContext());
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        button.setId(id != 0 ? id : View.generateViewId());
        button.setImageResource(icon);
        button.setContentDescription(description);
        button.setFocusable(true);
        controller.addView(button);
        return button;
    }

    private static void togglePlayPause(Player player) {
        int state = player.getPlaybackState();
        if (state == Player.STATE_IDLE) {
            player.prepare();
        } else if (state == Player.STATE_ENDED) {
            player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET);
        } else if (player.getPlayWhenReady()) {
            player.pause();
            return;
        }
        player.play();
    }

    /**
     * Unlike media3, whose setPlayer checks that it runs on the main looper and gives its surface
     * view to the player, this stub does neither, so the player never draws into the surface
     * returned by getVideoSurfaceView.
     */
    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(componentListener);
        this.player = player;
        if (player != null) player.addListener(componentListener);
        updateForPlayer();
        if (player == null) hideController();
    }

    public Player getPlayer() { return player; }

    private void updateForPlayer() {
        boolean buffering = player != null && player.getPlaybackState() == Player.STATE_BUFFERING
                && (showBuffering == SHOW_BUFFERING_ALWAYS || (showBuffering == SHOW_BUFFERING_WHEN_PLAYING && player.getPlayWhenReady()));
        bufferingView.setVisibility(buffering ? VISIBLE : GONE);
        boolean showPause = player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;
        playPauseButton.setImageResource(showPause ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(showPause ? "Pause" : "Play");
        maybeShowController(false);
    }

    private boolean shouldShowControllerIndefinitely() {
        if (player == null) return true;
        int state = player.getPlaybackState();
        return controllerAutoShow && (state == Player.STATE_IDLE || state == Player.STATE_ENDED || !player.getPlayWhenReady());
    }

    private void maybeShowController(boolean forced) {
        if (!useController || player == null) return;
        boolean indefinitely = shouldShowControllerIndefinitely();
        if (forced || indefinitely || (showingIndefinitely && isControllerFullyVisible())) showController(indefinitely);
    }

    public void showController() { showController(shouldShowControllerIndefinitely()); }

    private void showController(boolean indefinitely) {
        if (!useController) return;
        showingIndefinitely = indefinitely;
        if (!isControllerFullyVisible()) {
            controller.setVisibility(VISIBLE);
            updateProgress();
            playPauseButton.requestFocus();
            if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChanged(VISIBLE);
        }
        handler.removeCallbacks(hideAction);
        if (!indefinitely && controllerShowTimeoutMs > 0) handler.postDelayed(hideAction, controllerShowTimeoutMs);
    }

    public void hideController() {
        handler.removeCallbacks(hideAction);
        handler.removeCallbacks(progressAction);
        if (isControllerFullyVisible()) {
            controller.setVisibility(GONE);
            if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChanged(GONE);
        }
    }

    public boolean isControllerFullyVisible() { return controller.getVisibility() == VISIBLE; }

    private void updateProgress() {
        handler.removeCallbacks(progressAction);
        if (!isControllerFullyVisible()) return;
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        positionView.setText(formatTime(player == null ? 0 : player.getCurrentPosition()) + " / "
                + (duration == C.TIME_UNSET ? "--:--" : formatTime(duration)));
        handler.postDelayed(progressAction, 1000);
    }

    private static String formatTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean dpad = key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER;
        if (dpad && useController && !isControllerFullyVisible()) {
            maybeShowController(true);
            return true;
        }
        if (super.dispatchKeyEvent(event)) {
            maybeShowController(true);
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(hideAction);
        handler.removeCallbacks(progressAction);
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public boolean getUseController() { return useController; }

    public void setControllerAutoShow(boolean controllerAutoShow) { this.controllerAutoShow = controllerAutoShow; }

    public boolean getControllerAutoShow() { return controllerAutoShow; }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
        if (isControllerFullyVisible()) showController(showingIndefinitely);
    }

    public int getControllerShowTimeoutMs() { return controllerShowTimeoutMs; }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }

    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
        updateForPlayer();
    }

    /**
     * Stored only and never read here; media3 uses it to keep the last frame or artwork showing
     * when the player is reset.
     */
    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) {
        this.keepContentOnPlayerReset = keepContentOnPlayerReset;
    }

    /**
     * Stored only: this controller has no next or previous button, whereas media3's controller
     * shows or hides them by these flags.
     */
    public void setShowNextButton(boolean showNextButton) { this.showNextButton = showNextButton; }

    public void setShowPreviousButton(boolean showPreviousButton) { this.showPreviousButton = showPreviousButton; }

    /**
     * The frame never receives an aspect ratio here, so the mode is only stored and the video area
     * always fills the view.
     */
    public void setResizeMode(int resizeMode) { contentFrame.setResizeMode(resizeMode); }

    public int getResizeMode() { return contentFrame.getResizeMode(); }

    public View getVideoSurfaceView() { return surfaceView; }
}
