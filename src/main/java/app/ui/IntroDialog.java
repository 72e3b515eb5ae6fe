/*
 * The intro shown over the player at start: a full-screen overlay in one solid colour with the app
 * name and a hint. Any key (PlayerActivity.dispatchKeyEvent) or the timeout ends it through
 * cancel(); action then starts playback. cancel() returns whether the overlay was still showing,
 * so the action runs once.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tasks.ActionRunnable;

public final class IntroDialog {
    public final Activity activity;
    public final Runnable action;
    public final FrameLayout overlay;
    public final ActionRunnable timeout;
    public boolean showing;

    public IntroDialog(Activity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xFF7A1A0E); // a plain placeholder for the intro art
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        TextView title = new TextView(activity);
        title.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        title.setTextColor(Color.WHITE);
        title.setTextSize(48f);
        title.setGravity(Gravity.CENTER);
        TextView hint = new TextView(activity);
        hint.setText("Press any button");
        hint.setTextColor(0xFFFFE0B2);
        hint.setTextSize(18f);
        hint.setGravity(Gravity.CENTER);
        column.addView(title);
        column.addView(hint);
        overlay.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        // Ends by itself after 6 seconds: the timeout cancels it and runs the action.
        timeout = new ActionRunnable(this, 9);
        overlay.postDelayed(timeout, 6000L);
    }

    /** Removes the overlay; true only on the first call while it was showing. */
    public boolean cancel() {
        if (!showing) {
            return false;
        }
        showing = false;
        overlay.removeCallbacks(timeout);
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        return true;
    }
}
