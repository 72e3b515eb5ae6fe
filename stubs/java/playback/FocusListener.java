/*
 * Stand-in (compile only) for media3's AudioFocusManager.AudioFocusListener, the library internal
 * that app.ui.ActionRunnable's audio focus branch names. No job reaches it.
 */
package playback;

public class FocusListener {
    public FocusManager manager;
}
