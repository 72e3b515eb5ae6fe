// compile-only stand-in for media3's ListenerSet and its Event (not served here); no job reaches it
package androidx.media3.common.util;

public final class ListenerSet {
  public void release() {}

  public interface Event {
    void invoke(Object listener);
  }
}
