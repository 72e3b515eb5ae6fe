/*
 * Handles clicks for a PremiumActivity. Mode 0 shows a short "Checking…" toast and calls
 * updateCode(true); any other mode acts like the back button.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.kj.glassiptv.PremiumActivity;

public final class PremiumClickListener implements View.OnClickListener {
    
    public final int mode;
    
    public final PremiumActivity activity;
    
    public PremiumClickListener(final PremiumActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        final PremiumActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "Checking…", 0).show();
                activity.updateCode(true);
                break;
            }
            default: {
                activity.onBackPressed();
                break;
            }
        }
    }
}
