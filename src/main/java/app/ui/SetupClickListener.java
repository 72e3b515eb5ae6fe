/*
 * A click handler for the setup screen's buttons, with action choosing the effect. Actions 0 to 3
 * set the provider type or stream format and refresh which fields are visible. Action 4 opens the
 * free-channel picker, and any other value saves and connects.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import app.tasks.SetupCallback;

import com.kj.glassiptv.SetupActivity;

public final class SetupClickListener implements View.OnClickListener {
    public final SetupActivity activity;

    public final int action;

    public SetupClickListener(SetupActivity setupActivity, int i) {
        this.action = i;
        this.activity = setupActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetupActivity setupActivity = this.activity;
        switch (this.action) {
            case 0:
                setupActivity.providerType = "xtream";
                setupActivity.updateFormVisibility();
                break;
            case 1:
                setupActivity.providerType = "m3u";
                setupActivity.updateFormVisibility();
                break;
            case 2:
                setupActivity.streamFormat = "ts";
                setupActivity.updateFormVisibility();
                break;
            case 3:
                setupActivity.streamFormat = "m3u8";
                setupActivity.updateFormVisibility();
                break;
            case 4:
                setupActivity.getClass();
                // The preset picker reports its choice back through this callback.
                SetupCallback setupCallback = new SetupCallback(setupActivity, 12);
                SharedPreferences appPrefs = ProviderStore.getAppPrefs(setupActivity);
                // Once free_channels_note is true, the explanation is skipped and the picker opens
                // directly.
                if (appPrefs.getBoolean("free_channels_note", false)) {
                    ProviderStore.showPresetPicker(setupActivity, setupCallback);
                    break;
                } else {
                    // Otherwise an explanation dialog comes first. "Choose a list" hands the
                    // preferences, activity and callback to ActionClickListener, and Cancel only
                    // closes the dialog.
                    new AlertDialog.Builder(setupActivity).setTitle("Free channels").setMessage("These lists come from Free-TV/IPTV, a public community project that collects channels their broadcasters stream for free.\n\nBehemoth only adds the link. It doesn't run or check the channels: some may not work, or only work in their own country.\n\nThis replaces the playlist of this provider. To keep yours too, add a provider first (menu → Provider → Add another provider).").setPositiveButton("Choose a list", new ActionClickListener(appPrefs, setupActivity, setupCallback, 0)).setNegativeButton("Cancel", null).show();
                    break;
                }
            default:
                setupActivity.saveAndConnect();
                break;
        }
    }
}
