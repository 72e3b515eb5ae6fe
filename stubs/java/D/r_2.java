// compile-only stand-in for a library internal merged into the app; no job reaches it
package D;

public class r_2 {
  public app.player.TrackGroups P;

  public void t() {}
}
