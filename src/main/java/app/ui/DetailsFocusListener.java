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

    public DetailsFocusListener(DetailsActivity detailsActivity, int index) {
        this.activity = detailsActivity;
        this.index = index;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.activity.selectGroup(this.index, false);
        }
    }
}
