// compile-only stand-in for a library internal merged into the app; no job reaches it
package app.player;

public interface Allocator {}
