// compile-only stand-in for a library internal merged into the app; no job reaches it
package s0;

public class a_2 {}
