// compile-only stand-in for media3's DefaultAnalyticsCollector (not served here); no job reaches it
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public class DefaultAnalyticsCollector {
  public final Events m = new Events();

  public AnalyticsListener.EventTime generateCurrentPlayerMediaPeriodEventTime() {
    return null;
  }

  public void S(AnalyticsListener.EventTime eventTime, int eventFlag, ListenerSet.Event event) {}

  public static final class Events {
    public void d() {}
  }
}
