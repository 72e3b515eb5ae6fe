// compile-only stand-in for a library internal merged into the app; no job reaches it
package A;

public class k_2 {
  public final Events m = new Events();

  public a_2 N() {
    return null;
  }

  public void S(a_2 eventTime, int eventFlag, androidx.media3.common.util.ListenerSet.Event event) {}

  public static final class Events {
    public void d() {}
  }
}
