/*
 * Click listener for the VOD player's seek buttons. Each press calls seekBy once, with a sign for
 * the direction and 0 as the second argument.
 */
package app.ui;

import android.view.View;

import com.kj.glassiptv.VodPlayerActivity;

public final class SeekClickListener implements View.OnClickListener {
    public final int direction;
    public final VodPlayerActivity activity;

    public SeekClickListener(VodPlayerActivity activity2, int i) {
        this.direction = i;
        this.activity = activity2;
    }

    @Override
    public final void onClick(View v) {
        VodPlayerActivity activityRef = this.activity;
        // Only direction 0 seeks backward; any other value, not just 1, seeks forward.
        switch(this.direction) {
            case 0:
                activityRef.seekBy(-1, 0);
                break;

            default:
                activityRef.seekBy(1, 0);
                break;
        }
    }
}
