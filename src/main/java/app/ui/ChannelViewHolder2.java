/*
 * Holds the views of one compact channel row and the ChannelInfo bound to it; the channel field is
 * its only mutable state.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

// channel row in the multiview channel list
public final class ChannelViewHolder2 extends RecyclerView.ViewHolder {
    public final ImageView logo;
    public final TextView number;
    public final TextView name;
    public final TextView program;
    /**
     * Null until the first bind, then replaced each time the row shows another channel.
     */
    public ChannelInfo channel;

    public ChannelViewHolder2(View view) {
        super(view);
        number = view.findViewById(R.id.number);
        name = view.findViewById(R.id.name);
        program = view.findViewById(R.id.program);
        logo = view.findViewById(R.id.logo);
        view.findViewById(R.id.quality).setVisibility(View.GONE);   // no quality badge here
    }
}
