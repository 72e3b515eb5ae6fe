/*
 * Callbacks for playback messages and readiness. onIdle defaults to a no-op, so implementers may
 * skip it.
 */
package app.ui;

public interface PlaybackListener {
    void showMessage(String str, boolean z);

    void onReady();

    default void onIdle() {
    }
}
