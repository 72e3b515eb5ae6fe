/*
 * List row holder that finds its title and subtitle TextViews once in the constructor, so binding
 * code reuses them without repeated lookups.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.kj.glassiptv.R;

import androidx.recyclerview.widget.RecyclerView;

public final class TitleViewHolder2 extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;

    public TitleViewHolder2(View itemView) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.titleView);
        this.subtitleView = itemView.findViewById(R.id.subtitleView);
    }
}
