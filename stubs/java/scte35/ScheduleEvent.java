// compile-only stand-in for a library internal merged into the app; no job reaches it
package scte35;

import java.util.List;

public final class ScheduleEvent {
  public ScheduleEvent(long spliceEventId, boolean spliceEventCancelIndicator,
      boolean outOfNetworkIndicator, boolean programSpliceFlag, List<ScheduleComponent> components,
      long utcSpliceTime, boolean autoReturn, long breakDurationUs, int uniqueProgramId,
      int availNum, int availsExpected) {}
}
