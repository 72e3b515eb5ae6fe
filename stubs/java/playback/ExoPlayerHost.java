/*
 * Stand-in (compile only) for media3's ExoPlayerImpl as its AudioFocusManager sees it: isPlaying
 * and the internal play-when-ready update. Named by app.ui.ActionRunnable's audio focus branch.
 */
package playback;

public class ExoPlayerHost {
    public boolean isPlaying() {
        return false;
    }

    public void applyFocus(int command, int reason, boolean playWhenReady) {
    }
}
