/*
 * Selects the group at a fixed index in DetailsActivity when a view gains focus; losing focus does
 * nothing.
 */
package app.ui;

import android.view.View;

import com.kj.glassiptv.DetailsActivity;

public final class DetailsFocusListener implements View.OnFocusChangeListener {
    public final DetailsActivity activity;
    public final int index;

    public DetailsFocusListener(DetailsActivity detailsActivity, int i) {
        this.activity = detailsActivity;
        this.index = i;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        if (z) {
            this.activity.selectGroup(this.index, false);
        }
    }
}
