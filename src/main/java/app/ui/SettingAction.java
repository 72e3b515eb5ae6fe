/*
 * Stores a key and a flag and, whenever a listener is added, calls its showMessage with both at
 * once.
 */
package app.ui;

public final class SettingAction implements ListenerRegistry {

    public final boolean enabled;

    public final String key;

    public SettingAction(String key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    @Override
    public final void addListener(PlaybackListener listener) {
        listener.showMessage(key, enabled);
    }
}
