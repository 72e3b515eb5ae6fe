/*
 * Pairs a MessageDigest with one HashBuffer created per instance, which every getBuffer call
 * returns.
 */
package app.memory;

import app.pool.BufferHolder;
import app.pool.HashBuffer;

import java.security.MessageDigest;

public final class DigestHasher implements BufferHolder {
  public final MessageDigest digest;
  public final HashBuffer hashBuffer = new HashBuffer();

  public DigestHasher(MessageDigest digest) {
    this.digest = digest;
  }

  @Override
  public HashBuffer getBuffer() {
    return hashBuffer;
  }
}
