/*
 * Declares a media period that, on top of SequenceLoader, exposes its track groups, maps track
 * selections onto sample streams, and handles discarding buffered data, seeking and releasing
 * streams.
 */
package app.player;

import app.media.SeekParameters;
import app.selection.TrackSelection;

/**
 * A media period that is loaded as a {@link SequenceLoader}.
 */
public interface StreamPeriod extends SequenceLoader {

  /**
   * Returns the group array for this period.
   */
  TrackGroups getTrackGroups();

  /**
   * Selects tracks for the period.
   */
  long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreams,
      SampleStream[] streams, boolean[] streamResetFlags, long positionUs);

  void discardBuffer(long positionUs, boolean toKeyframe);

  long getBufferedPositionUs();

  long seek(long position, SeekParameters seekParameters);

  void maybeThrowPrepareError();

  long adjustSeek(long position);

  void releaseStreams(Allocator allocator, long positionAdjUs);
}
