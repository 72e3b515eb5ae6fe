/*
 * Adapts a PlayerActivity to a Consumer: each accepted object must be a ChannelInfo, or the cast
 * throws, and it is passed straight to playChannel.
 */
package app.ui;

import com.kj.glassiptv.PlayerActivity;

import java.util.function.Consumer;

public final class PlayerItemConsumer implements Consumer {
    public final PlayerActivity player;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        ChannelInfo channelInfo = (ChannelInfo) obj;
        player.playChannel(channelInfo);
    }

    public PlayerItemConsumer(PlayerActivity playerActivity) {
        this.player = playerActivity;
    }
}
