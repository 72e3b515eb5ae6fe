/*
 * Holds the title and subtitle views of one row, plus the TagEntry that StreamAdapter last bound
 * to it.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

public final class TitleViewHolder extends RecyclerView.ViewHolder {
    public final TextView subtitleView;
    public final TextView titleView;
    public TagEntry item;

    public TitleViewHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(R.id.stream_title);
        this.subtitleView = (TextView) view.findViewById(R.id.stream_subtitle);
    }
}
