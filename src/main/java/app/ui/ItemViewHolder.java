/*
 * Holds the title, subtitle and progress bar views of one recording row, looked up by id once when
 * the holder is created.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ProgressBar progressBar;
    /**
     * Starts null; the constructor does not set it.
     */
    public RecordingInfo item;
    public final TextView subtitleView;
    public final TextView titleView;

    public ItemViewHolder(View view) {
        super(view);
        this.titleView = view.findViewById(R.id.rec_title);
        this.subtitleView = view.findViewById(R.id.rec_sub);
        this.progressBar = view.findViewById(R.id.rec_progress);
    }
}
