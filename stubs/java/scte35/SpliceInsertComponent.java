// compile-only stand-in for a library internal merged into the app; no job reaches it
package scte35;

public final class SpliceInsertComponent {
  public SpliceInsertComponent(int componentTag, long componentSplicePts, long componentSplicePlaybackPositionUs) {}
}
