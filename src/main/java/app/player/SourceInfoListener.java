package app.player;

import app.timeline.SourceInfo;

/**
 * Listener for source events.
 */
public interface SourceInfoListener {

 /**
  * Called when a source has a new {@link SourceInfo}.
  *
  * @param source The source whose info has changed.
  * @param sourceInfo The new {@link SourceInfo}.
  */
 void onSourceInfoRefreshed(Channel source, SourceInfo sourceInfo);

}
