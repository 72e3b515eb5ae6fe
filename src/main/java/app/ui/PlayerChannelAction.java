/*
 * Runs one per-channel action chosen by an integer id against a PlayerActivity: showing channel
 * info, cycling the picture size, opening or switching to the channel, and restarting its
 * playback.
 */
package app.ui;

import com.kj.glassiptv.PlayerActivity;

public final class PlayerChannelAction implements Runnable {
    public final int actionId;
    public final PlayerActivity activity;
    public final ChannelInfo item;

    public PlayerChannelAction(PlayerActivity playerActivity, ChannelInfo channel, int i) {
        this.actionId = i;
        this.activity = playerActivity;
        this.item = channel;
    }

    @Override
    public final void run() {
        ChannelInfo channel = this.item;
        PlayerActivity playerActivity = this.activity;
        switch (this.actionId) {
            case 0:
                playerActivity.toggleFavorite(channel);
                return;
            case 1:
                // Advances and stores the next size setting for this channel, then applies it at
                // once.
                int setting = ProviderStore.cyclePictureMode(playerActivity, channel.url);
                playerActivity.playerView.setResizeMode(ProviderStore.getScaleMode(setting));
                playerActivity.showBanner("Picture size for " + channel.name + ": " + ProviderStore.getAspectName(setting) + "   (☰ again to change)", false);
                return;
            case 2:
                ChannelInfo current = playerActivity.currentChannel;
                // Channels are compared by id; choosing the one already playing shows now-playing
                // instead of switching.
                if (current != null && current.url.equals(channel.url)) {
                    playerActivity.hideGuide();
                    return;
                } else {
                    playerActivity.playChannel(channel);
                    return;
                }
            default:
                // Identity check: a task built for a channel that is no longer current does
                // nothing.
                if (playerActivity.currentChannel == channel && playerActivity.player != null) {
                    playerActivity.startPlayback(channel);
                    return;
                }
                return;
        }
    }
}
