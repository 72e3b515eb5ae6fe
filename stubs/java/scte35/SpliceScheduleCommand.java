// compile-only stand-in for a library internal merged into the app; no job reaches it
package scte35;

import android.os.Parcel;

import java.util.List;

public final class SpliceScheduleCommand extends SpliceCommand {
  public SpliceScheduleCommand(List<ScheduleEvent> events) {}

  @Override
  public void writeToParcel(Parcel dest, int flags) {}
}
