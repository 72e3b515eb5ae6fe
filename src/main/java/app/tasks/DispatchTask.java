/*
 * Bundles many small callbacks into one class whose behaviour is picked by mode and whose single
 * target object is cast to whatever that mode needs. Each interface method reads target in its own
 * way: some forward it to a listener passed in, some change the object passed in using target's
 * data, and some change target itself. Because target is cast without checks, a caller must pair
 * each mode with a target of the matching type, or the call fails with a ClassCastException.
 */
package app.tasks;

import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import A.s_2;

import android.view.Display;
import android.view.View;

import com.google.common.collect.ImmutableList;

import app.player.EventInfo;
import app.player.LoadData;
import app.ui.RecordingDataSource;
import app.ui.ForwardingDataSource;
import com.kj.glassiptv.VodPlayerActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.extractor.text.CueEncoder;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.ui.PlayerView;

import com.google.common.base.Function;
import com.google.common.primitives.Longs;

import z.w_2;

public final class DispatchTask
    implements ListenerSet.Event, MediaCodecUtil.ScoreProvider, M.o_2, Q.f_2, DataSource.Factory,
        PlayerView.ControllerVisibilityListener, Function, Consumer, y.h_2 {
  /**
   * Chooses the branch in accept, invoke and createDataSource; the other methods ignore it and
   * always treat target as one fixed type.
   */
  public final int mode;
  public final Object target;

  @Override
  public int getScore(Object o) {
    MediaCodecInfo match = (MediaCodecInfo) o;
    Format format = (Format) target;
    String name = format.sampleMimeType;
    String key = match.mimeType;
    // Scores 1 only when key equals either the format's sampleMimeType or its alternative codec
    // mime type and match.isCodecProfileAndLevelSupported(format, false) also holds; the &&
    // short-circuits, so that check is never made for a key that matches neither.
    return ((key.equals(name) || key.equals(MediaCodecUtil.getAlternativeCodecMimeType(format)))
        && match.isCodecProfileAndLevelSupported(format, false)) ? 1 : 0;
  }

  @Override
  public void accept(Object o) {
    CuesWithTiming item = (CuesWithTiming) o;
    switch (mode) {
      case 16: {
        m0.h_2 buffer = (m0.h_2) target;
        long timeUs = item.b;
        ImmutableList cues = item.a;
        byte[] bytes = CueEncoder.encode(item.c, cues);
        m0.g_2 entry = new m0.g_2(timeUs, bytes);
        // The entry is always queued in buffer.d, whether or not it is also handed on below.
        buffer.d.add(entry);
        long limitUs = buffer.k;
        // Hand the entry on right away when no limit is set or it lies at or past the limit
        if (limitUs == C.TIME_UNSET || item.b >= limitUs) {
          buffer.b(entry);
        }
        break;
      }
      default: {
        ImmutableList.Builder store = (ImmutableList.Builder) target;
        store.add(item);
      }
    }
  }

  @Override
  public Object apply(Object o) {
    j0.q_2 item = (j0.q_2) o;
    return item;
  }

  @Override
  public void b(y.i_2 item) {
    m0.j_2 segment = (n0.h_2) item;
    n0.i_2 queue = (n0.i_2) target;
    segment.e();
    queue.b.add(segment);
  }

  @Override
  public void invoke(Object o) {
    switch (mode) {
      case 0: {
        s_2 stats = (s_2) o;
        stats.n = (PlaybackException) target;
        break;
      }
      case 1: {
        s_2 stats = (s_2) o;
        z.f_2 delta = (z.f_2) target;
        // Accumulates rather than overwrites, so several deltas add up: an x of 10 plus a g of 5
        // gives 15.
        stats.x += delta.g;
        stats.y += delta.e;
        break;
      }
      case 2: {
        s_2 stats = (s_2) o;
        LoadData payload = (LoadData) target;
        stats.v_3 = payload.a;
        break;
      }
      case 3: {
        s_2 stats = (s_2) o;
        break;
      }
      case 19: {
        Player.Listener listener = (Player.Listener) o;
        MediaMetadata metadata = (MediaMetadata) target;
        listener.onMediaMetadataChanged(metadata);
        break;
      }
      case 20: {
        Player.Listener listener = (Player.Listener) o;
        TrackSelectionParameters parameters = (TrackSelectionParameters) target;
        listener.onTrackSelectionParametersChanged(parameters);
        break;
      }
      case 21: {
        Player.Listener listener = (Player.Listener) o;
        CueGroup cueGroup = (CueGroup) target;
        listener.onCues(cueGroup);
        break;
      }
      case 22: {
        Player.Listener listener = (Player.Listener) o;
        listener.onMediaMetadataChanged(((w_2) target).a.U);
        break;
      }
      case 23: {
        Player.Listener listener = (Player.Listener) o;
        Metadata metadata = (Metadata) target;
        listener.onMetadata(metadata);
        break;
      }
      default: {
        Player.Listener listener = (Player.Listener) o;
        List cues = (List) target;
        listener.onCues(cues);
      }
    }
  }

  public void updateRefreshRate(Display display) {
    O.z_2 timer = (O.z_2) target;
    long duration;
    if (display != null) {
      // Frame period in nanoseconds from the rate in hertz: 60 Hz gives 1E09 / 60 truncated to
      // 16,666,666, and 80 percent of it is 13,333,332.
      long sampledRate = (long) (1E09 / display.getRefreshRate());
      timer.k = sampledRate;
      duration = sampledRate * 80L / 100L;
    } else {
      Log.w("VideoFrameReleaseHelper", "Unable to query display refresh rate");
      // Both fields fall back to the same sentinel when no display is available, so k and l are
      // always set together.
      duration = C.TIME_UNSET;
      timer.k = C.TIME_UNSET;
    }
    timer.l = duration;
  }

  @Override
  public long d(long timeUs) {
    Q.u_2 seeker = (Q.u_2) target;
    // Scales microseconds by seeker.e per million, then clamps to 0 .. j - 1: a
    // timeUs of 2,500,000 with e of 1,000 gives 2,500.
    long position = timeUs * seeker.e / 1000000L;
    return Longs.constrainToRange(position, 0L, seeker.j - 1L);
  }

  public DispatchTask(EventTime channel, Object target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public ImmutableList e(int index, TrackGroup info, int[] formatSupport) {
    com.google.common.base.Preconditions.checkArgument(4 >= 0, "initialCapacity");
    // Collect one entry per track of the group, growing the array when it is full
    Object[] contents = new Object[4];
    int i = 0;
    int size = 0;
    // Builds one holder per track, i running from 0 to info.a - 1, each with that track's
    // formatSupport entry, so formatSupport needs at least info.a entries. With six tracks the
    // array fills at the fifth holder, where required 5 exceeds length 4 and the array grows by
    // half its length plus one.
    while (i < info.a) {
      int support = formatSupport[i];
      M.k_2 source = (M.k_2) target;
      M.h_2 holder = new M.h_2(index, info, i, source, support);
      int required = size + 1;
      if (contents.length < required) {
        contents = Arrays.copyOf(contents, Math.max(required, contents.length + (contents.length >> 1) + 1));
      } else if (0 != 0) {
        contents = (Object[]) contents.clone();
      }
      contents[size] = holder;
      size++;
      i++;
    }
    // Only the first size slots are filled, so size is passed along with the array.
    return ImmutableList.copyOf(Arrays.copyOf(contents, size));
  }

  @Override
  public DataSource createDataSource() {
    switch (mode) {
      case 11:
        // Mode 11 reads target as a String; every other mode treats it as a factory and wraps the
        // source that factory builds.
        return new RecordingDataSource((String) target);
      default:
        DataSource.Factory factory = (DataSource.Factory) target;
        return new ForwardingDataSource(factory.createDataSource());
    }
  }

  /**
   * Mode 14: target is the VodPlayerActivity. Its title label shows and hides with the controller,
   * and when the controller appears focus is put back on its buttons.
   */
  @Override
  public void onVisibilityChanged(int visibility) {
    VodPlayerActivity activity = (VodPlayerActivity) target;
    activity.sizeLabel.setVisibility(visibility);
    if (visibility == View.VISIBLE) {
      activity.uiHandler.post(activity.showControlsRunnable);
    }
  }

  public DispatchTask(EventTime channel, Object target, long timeUs) {
    mode = 3;
    this.target = target;
  }

  public DispatchTask(Object target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  public DispatchTask(EventTime channel, EventInfo descriptor, LoadData payload, IOException e, boolean flag) {
    mode = 2;
    target = payload;
  }
}
