/*
 * Stand-in (compile only) for the player control that media3's AudioFocusManager calls back,
 * named by app.ui.ActionRunnable's audio focus branch. No job reaches it.
 */
package playback;

public class PlayerSession {
    public ExoPlayerHost player;
}
