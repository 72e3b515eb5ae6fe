/*
 * Applies one int either to the stats object passed in, in mode 0, or to a listener, in mode 1;
 * the constructor used fixes the mode.
 */
package app.tasks;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import A.s_2;

import androidx.media3.common.Player;

public final class FlagTask implements ListenerSet.Event {
  public final int mode;
  public final int value;

  @Override
  public final void invoke(Object o) {
    switch (mode) {
      case 0: {
        s_2 stats = (s_2) o;
        // A value of 1 marks the stats as flagged
        if (value == 1) {
          stats.u = true;
        }
        // k is always set, while u is only ever set to true here, never cleared.
        stats.k = value;
        break;
      }
      default: {
        Player.Listener listener = (Player.Listener) o;
        listener.onPositionDiscontinuity(value);
      }
    }
  }

  public FlagTask(
      EventTime channel, int value, Player.PositionInfo oldPosition, Player.PositionInfo newPosition) {
    mode = 0;
    this.value = value;
  }

  public FlagTask(int value) {
    mode = 1;
    this.value = value;
  }
}
