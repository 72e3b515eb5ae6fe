/*
 * Turns a player error into the text of one multiview slot's label, choosing the message by the
 * error's code field.
 */
package app.ui;

import android.util.Log;
import android.widget.TextView;

/** Multiview: put the slot's error message into its label. */
public final class SlotErrorListener implements s.Q_2 {
    public final RequestParams slot;

    public SlotErrorListener(RequestParams slot) {
        this.slot = slot;
    }

    @Override
    public final void j(s.M_2 error) {
        Log.w("GlassIPTV", "multiview slot error " + error.a());
        String msg;
        int code = error.h;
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
        ChannelInfo channel = (ChannelInfo) slot.channel;
        ((TextView) slot.label).setText((channel == null ? "" : channel.name + "\n") + msg);
    }
}
