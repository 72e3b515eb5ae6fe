// compile-only stand-in for a library internal merged into the app; no job reaches it
package scte35;

public abstract class SpliceCommand implements decoding.StreamEntry {
  @Override
  public int describeContents() {
    return 0;
  }
}
