/*
 * Group row of the player's channel browser (PlayerAdapter type 1): the group name and its channel
 * count.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

public final class ChannelViewHolder5 extends RecyclerView.ViewHolder {
    public String groupName;
    public final TextView title, count;

    public ChannelViewHolder5(View view) {
        super(view);
        title = view.findViewById(R.id.group_title);
        count = view.findViewById(R.id.group_count);
    }
}
