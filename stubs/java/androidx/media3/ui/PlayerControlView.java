// compile-only stand-in for media3's PlayerControlView and its settings adapters (not served here); no job reaches it
package androidx.media3.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.media3.common.Player;

/**
 * Every method body here is empty or returns a fixed value, so no settings popup ever opens,
 * unlike media3, where displaySettingsWindow shows the settings window.
 */
public class PlayerControlView extends FrameLayout {
  public Player h0;
  public SettingsAdapter settingsAdapter;
  public PopupWindow k;
  public View settingsButton;
  public Object playbackSpeedAdapter;
  public Object audioTrackSelectionAdapter;

  public PlayerControlView(Context context) {
    super(context);
  }

  public void displaySettingsWindow(Object adapter, View anchor) {}

  public void o() {}

  public static void a(PlayerControlView view) {}

  public static void setPlaybackSpeed(PlayerControlView view, float speed) {}

  public static final class SettingsAdapter {
    public String[] subTexts;
  }

  public static class SettingViewHolder {
    public PlayerControlView controlView;

    public int getBindingAdapterPosition() {
      return 0;
    }
  }

  public static class PlaybackSpeedAdapter {
    public int selectedIndex;
    public PlayerControlView controlView;
    public float[] playbackSpeeds;
  }

  public static class TrackSelectionAdapter {
    public PlayerControlView controlView;
  }
}
