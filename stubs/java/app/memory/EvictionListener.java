/*
 * Compile-only stand-in for Glide's MemoryCache.ResourceRemovedListener (real jar not usable here),
 * under the name app/memory/ResourceLruCache uses.
 */
package app.memory;

public interface EvictionListener {
}
