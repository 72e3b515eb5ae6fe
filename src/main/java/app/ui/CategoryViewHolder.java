/*
 * Caches a category row's title and count views and remembers the category name the row was last
 * bound to.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.R;

/** Recycler row holder for a library category (name + item count). */
public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView, countView;
    public String categoryName;

    public CategoryViewHolder(View v) {
        super(v);
        titleView = v.findViewById(R.id.category_title);
        countView = v.findViewById(R.id.category_count);
    }
}
