// compile-only stand-in for a library internal merged into the app; no job reaches it
package n0;

public class h_2 extends m0.j_2 {}
