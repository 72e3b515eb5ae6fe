/*
 * Applies a size config either to the stats object passed in, in mode 0, or to a listener, in mode
 * 1.
 */
package app.tasks;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import A.r_2;
import A.s_2;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

public final class ConfigTask implements ListenerSet.Event {
  public final int mode;
  public final VideoSize config;

  @Override
  public final void invoke(Object o) {
    switch (mode) {
      case 0: {
        s_2 stats = (s_2) o;
        r_2 slot = stats.o;
        VideoSize size = config;
        // Fill in the pending format's dimensions when it has none yet
        if (slot != null) {
          Format format = (Format) slot.i;
          // The format is copied through its builder with the width and height of size, and a new
          // slot keeps the old h and j; a format whose height is not -1 is left as it is.
          if (format.height == -1) {
            Format.Builder builder = format.buildUpon();
            builder.setWidth(size.width);
            builder.setHeight(size.height);
            Format updated = builder.build();
            stats.o = new r_2(updated, slot.h, (String) slot.j);
          }
        }
        break;
      }

      default: {
        Player.Listener listener = (Player.Listener) o;
        listener.onVideoSizeChanged(config);
      }
    }
  }

  public ConfigTask(EventTime channel, VideoSize config) {
    mode = 0;
    this.config = config;
  }

  public ConfigTask(VideoSize config) {
    mode = 1;
    this.config = config;
  }
}
