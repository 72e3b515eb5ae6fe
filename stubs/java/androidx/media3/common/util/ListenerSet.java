// compile-only stand-in for media3's ListenerSet.Event (not served here); no job reaches it
package androidx.media3.common.util;

public final class ListenerSet {
  public interface Event {
    void invoke(Object listener);
  }
}
