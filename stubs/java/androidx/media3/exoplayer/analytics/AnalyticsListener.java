// compile-only stand-in for media3's AnalyticsListener.EventTime (not served here); no job reaches it
package androidx.media3.exoplayer.analytics;

public interface AnalyticsListener {
  final class EventTime {
    public androidx.media3.common.Timeline b;
    public app.player.RequestParams d;
  }
}
