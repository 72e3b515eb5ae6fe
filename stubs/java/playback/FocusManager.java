/*
 * Stand-in (compile only) for media3's AudioFocusManager, named by app.ui.ActionRunnable's audio
 * focus branch. No job reaches it.
 */
package playback;

public class FocusManager {
    public PlayerSession session;

    public void setState(int state) {
    }

    public void release() {
    }
}
