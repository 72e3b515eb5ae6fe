// compile-only stand-in for a library internal merged into the app; no job reaches it
package app.media;

import app.player.LoadEventListener;

public class ListenerWrapper {
  public LoadEventListener handler;
}
