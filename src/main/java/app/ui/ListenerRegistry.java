/*
 * Accepts PlaybackListener objects through a single registration method.
 */
package app.ui;

public interface ListenerRegistry {
    void addListener(PlaybackListener listener);
}
