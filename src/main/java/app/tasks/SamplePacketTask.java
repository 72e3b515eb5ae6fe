/*
 * Writes one encoded sample to an output in accept and adds per-key totals to stats in invoke; the
 * constructor used decides whether owner is the writer or the channel.
 */
package app.tasks;

import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import A.s_2;

import Q.H_2;

import app.player.RequestParams;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.extractor.text.CueEncoder;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleTranscodingTrackOutput;

import media.ByteReader;

public final class SamplePacketTask implements ListenerSet.Event, Consumer {
  public final Object owner;
  public final int flags;
  public final long offset;

  public SamplePacketTask(SubtitleTranscodingTrackOutput owner, long offset, int flags) {
    this.owner = owner;
    this.offset = offset;
    this.flags = flags;
  }

  @Override
  public void accept(Object o) {
    CuesWithTiming data = (CuesWithTiming) o;
    SubtitleTranscodingTrackOutput writer = (SubtitleTranscodingTrackOutput) owner;
    Preconditions.checkNotNull(writer.i);

    ImmutableList cues = data.a;
    byte[] encoded = CueEncoder.encode(data.c, cues);
    ByteReader buffer = writer.d;
    buffer.reset(encoded, encoded.length);
    H_2 output = writer.a;
    output.a(buffer, encoded.length, 0);

    // Masking clears the sign bit, so a negative flags value still yields a non-negative one; -1
    // becomes 2,147,483,647.
    int normalisedFlags = flags & 0x7fffffff;
    long timeUs = data.b;
    long timeOffset = offset;
    if (timeUs == C.TIME_UNSET) {
      Preconditions.checkState(writer.i.subsampleOffsetUs == Long.MAX_VALUE);
    } else {
      // With offset 1,000 and timeUs 500: a start of Long.MAX_VALUE gives 1,500, while a start of
      // 2,000 gives 2,500 and offset is not used.
      long startUs = writer.i.subsampleOffsetUs;
      if (startUs == Long.MAX_VALUE) {
        timeOffset += timeUs;
      } else {
        timeOffset = timeUs + startUs;
      }
    }

    writer.a.b(timeOffset, normalisedFlags, encoded.length, 0, null);
  }

  public SamplePacketTask(EventTime channel, int setting, long start, long size) {
    owner = channel;
    flags = setting;
    offset = start;
  }

  @Override
  public void invoke(Object o) {
    s_2 stats = (s_2) o;
    EventTime channel = (EventTime) owner;
    RequestParams key = channel.d;
    if (key != null) {
      Timeline timeline = channel.b;
      String statsKey = stats.b.c(timeline, key);
      HashMap durations = stats.h;
      Long duration = (Long) durations.get(statsKey);

      HashMap sizes = stats.g;
      Long size = (Long) sizes.get(statsKey);

      // A key seen for the first time starts from 0; each call adds offset to its duration and
      // flags to its size.
      durations.put(statsKey, (duration == null ? 0L : duration.longValue()) + offset);
      sizes.put(statsKey, (size != null ? size.longValue() : 0L) + flags);
    }
  }
}
