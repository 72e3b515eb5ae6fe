/*
 * Looks up the title and count views once, when the row view is created, so binding only has to
 * set their text.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

// MultiViewActivity
public final class CategoryViewHolder2 extends RecyclerView.ViewHolder {
    public final TextView count, title;

    public CategoryViewHolder2(View view) {
        super(view);
        title = view.findViewById(R.id.title);
        count = view.findViewById(R.id.count);
    }
}
