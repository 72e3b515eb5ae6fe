// compile-only stand-in for a library internal merged into the app; no job reaches it
package j0;

public class q_2 {}
