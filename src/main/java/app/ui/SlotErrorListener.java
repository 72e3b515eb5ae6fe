/*
 * Turns a player error into the text of one multiview slot's label, choosing the message by the
 * error's code field.
 */
package app.ui;

import android.util.Log;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/** Multiview: put the slot's error message into its label. */
public final class SlotErrorListener implements Player.Listener {
    public final CueSource slot;

    public SlotErrorListener(CueSource slot) {
        this.slot = slot;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Log.w("GlassIPTV", "multiview slot error " + error.getErrorCodeName());
        String msg;
        int code = error.errorCode;
        if (code == 2004) {
            msg = "Refused by the provider (connection limit reached?)";
        } else if (code == 4001 || code == 4004) {
            // multiview opens several streams at once; if the device hits its decoder limit, a slot fails
            msg = "Not enough video decoders on this device for this many screens";
        } else {
            msg = "Stream unavailable";
        }
        // With no channel the label shows only the message; otherwise it shows the channel name, a
        // line break, then the message.
        ChannelInfo channel = (ChannelInfo) slot.encodedImages;
        ((TextView) slot.tagMap).setText((channel == null ? "" : channel.name + "\n") + msg);
    }
}
