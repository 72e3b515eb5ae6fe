// compile-only stand-in for a library internal merged into the app; no job reaches it
package u;

public class a_2 {
  public CharSequence a;
  public float e;
  public int f;
  public int g;
  public float h;
  public int j;
  public float k;
  public float l;
  public int p;

  public b_2 a() {
    return null;
  }
}
