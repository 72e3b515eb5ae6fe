/*
 * Compile-only stand-in for Glide's internal FactoryPools.Poolable (real jar not usable here),
 * under the name app/memory/DigestHasher uses.
 */
package app.pool;

public interface BufferHolder {
    HashBuffer getBuffer();
}
