// compile-only stand-in for media3's DefaultAnalyticsCollector (not served here); no job reaches it
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public class DefaultAnalyticsCollector {
  public final ListenerSet listeners = new ListenerSet();

  public AnalyticsListener.EventTime generateCurrentPlayerMediaPeriodEventTime() {
    return null;
  }

  public void sendEvent(AnalyticsListener.EventTime eventTime, int eventFlag, ListenerSet.Event event) {}
}
