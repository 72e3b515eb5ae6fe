/*
 * Takes a connections-in-use count and a plan limit for one channel, logs both, and shows an
 * automatic-retry message when every connection is taken.
 */
package app.ui;

import android.util.Log;

import com.kj.glassiptv.PlayerActivity;

import java.util.function.BiConsumer;

public final class ConnectionCountConsumer implements BiConsumer {
    public final PlayerActivity activity;
    public final ChannelInfo channel;

    public ConnectionCountConsumer(PlayerActivity activity, ChannelInfo channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        Integer inUse = (Integer) obj;
        Integer connections = (Integer) obj2;
        PlayerActivity activity = this.activity;
        activity.connectionChecked = true;
        Log.w("GlassIPTV", "connections in use " + inUse + " of " + connections);
        // Shown only while the activity still holds this same channel object and the limit is
        // positive; 2 of 2 reads "All 2 connections of your plan are in use.", while 1 of 1 uses
        // "connection" and "is".
        if (activity.currentChannel == channel && connections.intValue() > 0 && inUse.intValue() >= connections.intValue()) {
            activity.showRetryStatus(new StringBuilder("All ").append(connections).append(connections.intValue() == 1 ? " connection" : " connections")
                    .append(" of your plan ").append(connections.intValue() == 1 ? "is" : "are")
                    .append(" in use.\nAnother device may be watching, or the provider has not released the last stream yet (this can take a few minutes).\n\nRetrying automatically…").toString());
        }
    }
}
