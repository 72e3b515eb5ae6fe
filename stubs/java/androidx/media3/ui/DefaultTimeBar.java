// compile-only stand-in for media3's DefaultTimeBar (not served here); no job reaches it
package androidx.media3.ui;

public class DefaultTimeBar {
  public void stopScrubbing(boolean canceled) {}
}
