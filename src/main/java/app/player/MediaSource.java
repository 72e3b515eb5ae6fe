/*
 * Declares a media source that links to parent and child sources and creates a Channel for each
 * Segment; setting a listener and release do nothing unless overridden.
 */
package app.player;

import app.events.SourceEventListener;
import app.timeline.Segment;

/** Defines and provides media. */

public interface MediaSource {

  MediaSource getParentSource();

  MediaSource getChildSource();

  /**
   * Provides a channel.
   *
   */
  Channel createPeriod(Segment token);

  /**
   * Sets the event listener for this media source.
   *
   * @param eventListener The listener to be set.
   */
  default void setEventListener(SourceEventListener eventListener) {}

  default void onReleased() {}
}
