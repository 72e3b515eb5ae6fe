/*
 * Holds one channel row's logo, name, program and number views, looked up once in the constructor
 * so that later binding only sets their contents. item starts null and is the holder's only
 * mutable field.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView badgeView;
    public ChannelGroup item;

    public ChannelViewHolder(View view) {
        super(view);
        icon = view.findViewById(R.id.channelLogo);
        titleView = view.findViewById(R.id.channelName);
        subtitleView = view.findViewById(R.id.channelProgram);
        badgeView = view.findViewById(R.id.channelNumber);
    }
}
