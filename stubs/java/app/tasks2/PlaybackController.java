// compile-only stand-in for a library internal merged into the app; no job reaches it
package app.tasks2;

public class PlaybackController {
  public long idleMs;
  public final Timer idleTimer = new Timer();

  public static final class Timer {
    public void reset() {}
  }
}
