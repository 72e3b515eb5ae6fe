/*
 * Runnable posted to an activity that applies one choice for each kind: switching profile,
 * changing skin, or starting playback of a looked-up recording URL. For kinds 0 and 1 a true
 * cancelled flag makes the task do nothing; for kind 2 the flag is passed on as hasSeriesHint.
 */
package app.ui;

import android.app.Activity;

import com.kj.glassiptv.PlayerActivity;
import com.kj.glassiptv.VodPlayerActivity;

public final class UiRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final boolean cancelled;
    public final Object payload;

    public UiRunnable(PlayerActivity self, boolean cancelled, Object item, int kind) {
        this.kind = kind;
        this.activity = self;
        this.cancelled = cancelled;
        this.payload = item;
    }

    @Override
    public final void run() {
        boolean cancel = this.cancelled;
        Object item = this.payload;
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                PlayerActivity self = (PlayerActivity) activity;
                if (!cancel) {
                    TagEntry entry = (TagEntry) item;
                    self.switchProvider(entry.name, entry.value);
                }
                return;
            case 1:
                PlayerActivity self2 = (PlayerActivity) activity;
                if (!cancel) {
                    // commit returns only after the value is written, so the recreated activity
                    // reads the new skin.
                    ProviderStore.getAppPrefs(self2).edit().putString("skin", ((Skin) item).mode).commit();
                    self2.recreate();
                    return;
                }
                return;
            default:
                VodPlayerActivity self3 = (VodPlayerActivity) activity;
                // With the player released or the activity finishing, there is nothing left to
                // play into.
                if (self3.player == null || self3.isFinishing()) {
                    return;
                }
                String url = (String) item;
                // A null URL leaves the hint on screen instead of starting playback.
                if (url == null) {
                    self3.hintLabel.setText("This recording isn't available from your provider.\nTry an earlier or later time slot.\n\nPress BACK to return.");
                    self3.hintLabel.setVisibility(android.view.View.VISIBLE);
                    return;
                } else {
                    // The found URL replaces the play list and the alternative URL is cleared
                    // before playing from the first item at position 0.
                    self3.urls = new String[]{url};
                    self3.altUrl = null;
                    self3.hasSeriesHint = cancel;
                    self3.playItems(0, 0L);
                    return;
                }
        }
    }

    /**
     * Builds the kind 2 task; s is the URL to play, or null.
     */
    public UiRunnable(VodPlayerActivity self, String s, boolean cancelled) {
        this.kind = 2;
        this.activity = self;
        this.payload = s;
        this.cancelled = cancelled;
    }
}
