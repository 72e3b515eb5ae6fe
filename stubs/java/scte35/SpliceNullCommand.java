// compile-only stand-in for a library internal merged into the app; no job reaches it
package scte35;

import android.os.Parcel;

public final class SpliceNullCommand extends SpliceCommand {
  @Override
  public void writeToParcel(Parcel dest, int flags) {}
}
