/*
 * Holds the title and subtitle views of one row, plus the KeyValue that StreamAdapter last bound
 * to it.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class TitleViewHolder extends A0.f0_2 {
    public final TextView subtitleView;
    public final TextView titleView;
    public KeyValue item;

    public TitleViewHolder(View view) {
        super(view);
        this.titleView = (TextView) view.findViewById(2131361933);
        this.subtitleView = (TextView) view.findViewById(2131361931);
    }
}
