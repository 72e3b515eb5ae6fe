// compile-only stand-in for a library internal merged into the app; no job reaches it
package scte35;

import android.os.Parcel;

import java.util.List;

public final class SpliceInsertCommand extends SpliceCommand {
  public SpliceInsertCommand(long spliceEventId, boolean spliceEventCancelIndicator,
      boolean outOfNetworkIndicator, boolean programSpliceFlag, boolean spliceImmediateFlag,
      long programSplicePts, long programSplicePlaybackPositionUs,
      List<SpliceInsertComponent> componentSpliceList, boolean autoReturn, long breakDurationUs,
      int uniqueProgramId, int availNum, int availsExpected) {}

  @Override
  public void writeToParcel(Parcel dest, int flags) {}
}
