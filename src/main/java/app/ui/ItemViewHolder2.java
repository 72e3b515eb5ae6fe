/*
 * Holds the views of one library tile and the item it shows.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public final ImageView thumbnail;
    public final ProgressBar progressBar;
    public final TextView overlayView;
    public final TextView titleView, subtitleView;
    /**
     * Compared by reference in bindItem to skip rebinding the same item.
     */
    public MediaItem item;
    public ItemViewHolder2(View v) {
        super(v);
        // findViewById gives null when the inflated layout lacks a view; bindItem checks thumbnail
        // for null before loading art.
        thumbnail = v.findViewById(R.id.example_tv_thumbnail);
        titleView = v.findViewById(R.id.example_tv_title);
        subtitleView = v.findViewById(R.id.example_tv_sub_title);
        overlayView = v.findViewById(R.id.example_tv_overlay);
        progressBar = v.findViewById(R.id.resume_progress);
    }
}
