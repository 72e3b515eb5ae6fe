// compile-only stand-in for a library internal merged into the app; no job reaches it
package media;

public class TimestampAdjuster {
  public long timestampOffsetUs;

  public TimestampAdjuster(long firstSampleTimestampUs) {}

  public long adjustSampleTimestamp(long timeUs) {
    return timeUs;
  }

  public long adjustTimestamp(long timeUs) {
    return timeUs;
  }
}
