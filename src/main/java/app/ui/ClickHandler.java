/*
 * Serves clicks for several unrelated views through one listener class. kind picks the branch, and
 * target is cast to the type that branch expects, so pairing a kind with the wrong target throws
 * ClassCastException. Branch 0 picks a recent channel, and branches 1 to 4 act on a
 * PlayerControlView through its TrackSelectionAdapter and SettingViewHolder holders. The default
 * branch resets a PlayerControlViewLayoutManager's hide callbacks and then starts its overflow show
 * or hide animation depending on the clicked button.
 */
package app.ui;

import android.content.res.Resources;
import android.view.View;

import com.kj.glassiptv.R;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerControlViewLayoutManager;

import M.j_2;
import M.k_2;

// Click listener shared by several views; kind selects the behaviour.
public final class ClickHandler implements View.OnClickListener {
    /**
     * Values 0 to 4 have their own case, and any other value goes to the default branch.
     */
    public final int kind;
    public final Object target;

    public ClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // The click is ignored while the holder has no channel. Otherwise the panel behind
                // the adapter's source is hidden first, then onSelect receives the channel.
                RecentChannelHolder holder = (RecentChannelHolder) target;
                if (holder.channel != null) {
                    ActivityListAdapter adapter = holder.adapter;
                    RecentChannelsPanel panel = (RecentChannelsPanel) adapter.source;
                    panel.hide();
                    panel.onSelect.accept(holder.channel);
                }
                return;
            case 1:
                PlayerControlView.a((PlayerControlView) target);
                return;
            case 2:
                PlayerControlView.TrackSelectionAdapter trackHolder = (PlayerControlView.TrackSelectionAdapter) target;
                PlayerControlView trackDialog = trackHolder.controlView;
                Player player = trackDialog.h0;
                // Nothing happens, and k stays open, unless h0 is set and command 29 (set track
                // selection parameters) is available on it.
                if (player != null
                    && player.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                    k_2 params = (k_2) ((ExoPlayer) trackDialog.h0)
                        .getTrackSelectionParameters();
                    Player player2 = trackDialog.h0;
                    // getClass() fails fast with a NullPointerException if no parameters came back,
                    // before the builder copies it.
                    params.getClass();
                    // A new parameter object is built from a copy of the current one, changed with
                    // a(1) and g(1), and handed back to the player.
                    j_2 parametersBuilder = new j_2(params);
                    parametersBuilder.a(1);
                    parametersBuilder.g(1);
                    k_2 parameters = new k_2(parametersBuilder);
                    ((ExoPlayer) player2)
                        .setTrackSelectionParameters(parameters);
                    Resources resources = trackDialog.getResources();
                    String optionName = resources.getString(R.string.button_option_subtitle_none);
                    // Slot 1 of settingsAdapter.subTexts receives the "subtitle none" string before k
                    // is dismissed.
                    trackDialog.settingsAdapter.subTexts[1] = optionName;
                    trackDialog.k.dismiss();
                    return;
                }
                return;
            case 3:
                PlayerControlView.SettingViewHolder row = (PlayerControlView.SettingViewHolder) target;
                // Row positions 0 and 1 pass playbackSpeedAdapter or audioTrackSelectionAdapter to
                // displaySettingsWindow together with the anchor settingsButton, and any later
                // row dismisses k.
                int position = row.getBindingAdapterPosition();
                PlayerControlView parent = row.controlView;
                View anchor = parent.settingsButton;
                switch (position) {
                    case 0:
                        anchor.getClass();
                        parent.displaySettingsWindow(parent.playbackSpeedAdapter, anchor);
                        return;
                    case 1:
                        anchor.getClass();
                        parent.displaySettingsWindow(parent.audioTrackSelectionAdapter, anchor);
                        return;
                    default:
                        parent.k.dismiss();
                        return;
                }
            case 4:
                PlayerControlView.TrackSelectionAdapter optionHolder = (PlayerControlView.TrackSelectionAdapter) target;
                PlayerControlView optionDialog = optionHolder.controlView;
                Player audioPlayer = optionDialog.h0;
                // Uses the same guard as case 2; the builder gets a(3) and v_3 = -3 before it
                // is applied, and k is dismissed only when the guard passes.
                if (audioPlayer != null
                    && audioPlayer.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)) {
                    k_2 oldAudioParams = (k_2) ((ExoPlayer) optionDialog.h0).getTrackSelectionParameters();
                    Player newAudioPlayer = optionDialog.h0;
                    oldAudioParams.getClass();
                    j_2 newAudioBuilder = new j_2(oldAudioParams);
                    newAudioBuilder.a(3);
                    newAudioBuilder.v_3 = -3;
                    k_2 newAudioParams = new k_2(newAudioBuilder);
                    ((ExoPlayer) newAudioPlayer).setTrackSelectionParameters(newAudioParams);
                    optionDialog.k.dismiss();
                }
                return;
            default:
                PlayerControlViewLayoutManager overlay = (PlayerControlViewLayoutManager) target;
                // resetHideCallbacks() runs on every click; after it, btn_primary starts
                // overflowShowAnimator, btn_alt starts overflowHideAnimator, and any other view
                // does nothing more.
                overlay.resetHideCallbacks();
                if (view.getId() == R.id.btn_primary) {
                    overlay.overflowShowAnimator.start();
                    return;
                } else if (view.getId() == R.id.btn_alt) {
                    overlay.overflowHideAnimator.start();
                    return;
                } else {
                    return;
                }
        }
    }
}
