/*
 * Applies a size config either to the stats object passed in, in mode 0, or to a listener, in mode
 * 1.
 */
package app.tasks;

import A.a_2;
import A.r_2;
import A.s_2;

import s.Q_2;
import s.i0_2;

public final class ConfigTask implements v.j_2 {
  public final int mode;
  public final i0_2 config;

  @Override
  public final void g(Object o) {
    switch (mode) {
      case 0: {
        s_2 stats = (s_2) o;
        r_2 slot = stats.o;
        i0_2 size = config;
        // Fill in the pending format's dimensions when it has none yet
        if (slot != null) {
          s.r_2 format = (s.r_2) slot.i;
          // The format is copied through its builder with q and r set from size.a and size.b, and
          // a new slot keeps the old h and j; a format whose s_3 is not -1 is left as it is.
          if (format.s_3 == -1) {
            s.q_2 builder = format.a();
            builder.q = size.a;
            builder.r = size.b;
            s.r_2 updated = new s.r_2(builder);
            stats.o = new r_2(updated, slot.h, (String) slot.j);
          }
        }
        int width = size.a;
        break;
      }

      default: {
        Q_2 listener = (Q_2) o;
        i0_2 track = config;
        listener.h(track);
      }
    }
  }

  public ConfigTask(a_2 channel, i0_2 config) {
    mode = 0;
    this.config = config;
  }

  public ConfigTask(i0_2 track) {
    mode = 1;
    config = track;
  }
}
