/*
 * Holds the title and subtitle views of one row, plus the TagEntry that StreamAdapter last bound
 * to it.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TitleViewHolder extends RecyclerView.ViewHolder {
    public final TextView subtitleView;
    public final TextView titleView;
    public TagEntry item;

    public TitleViewHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(2131361933);
        this.subtitleView = (TextView) view.findViewById(2131361931);
    }
}
