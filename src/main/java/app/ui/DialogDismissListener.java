/*
 * Clears the player's activeDialog when a dialog closes, but only if that field still points to
 * this listener's dialog. A newer dialog stored there in the meantime stays in place.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.kj.glassiptv.PlayerActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final PlayerActivity player;

    public DialogDismissListener(final PlayerActivity player, final AlertDialog dialog) {
        this.player = player;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        if (this.player.activeDialog == this.dialog) {
            this.player.activeDialog = null;
        }
    }
}
