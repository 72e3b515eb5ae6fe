/*
 * A repository event for the listeners: code 10 says the channel lists changed, 9 the guide.
 */
package events;

import app.ui.ListenerRegistry;
import app.ui.PlaybackListener;

public final class ChannelEvent implements ListenerRegistry {
    public final int code;

    public ChannelEvent(int code) {
        this.code = code;
    }

    @Override
    public final void addListener(PlaybackListener listener) {
        if (code == 10) {
            listener.onReady();
        } else {
            listener.onIdle();
        }
    }
}
