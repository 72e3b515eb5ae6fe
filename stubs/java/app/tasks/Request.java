// compile-only stand-in for a library internal merged into the app; no job reaches it
package app.tasks;

public class Request {
  public int type;
  public Object params;
}
