// compile-only stand-in for a library internal merged into the app; no job reaches it
package A;

public class a_2 {
  public androidx.media3.common.Timeline b;
  public app.player.RequestParams d;
}
