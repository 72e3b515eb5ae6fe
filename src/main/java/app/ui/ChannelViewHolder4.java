/*
 * Channel row of the player's channel browser (PlayerAdapter type 0): number, logo, name and the
 * programme line, with the bound channel.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

public final class ChannelViewHolder4 extends RecyclerView.ViewHolder {
    public ChannelInfo currentChannel;
    public final TextView numberView, nameView, programView;
    public final ImageView logoView;

    public ChannelViewHolder4(View view) {
        super(view);
        numberView = view.findViewById(R.id.channel_number);
        logoView = view.findViewById(R.id.channel_logo);
        nameView = view.findViewById(R.id.channel_name);
        programView = view.findViewById(R.id.channel_programme);
    }
}
